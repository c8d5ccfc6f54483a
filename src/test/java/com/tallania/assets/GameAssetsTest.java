package com.tallania.assets;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.audio.OggInputStream;
import com.badlogic.gdx.backends.lwjgl3.audio.Wav;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tallania.Headless;
import com.tallania.audio.GameAudio;
import com.tallania.item.ItemCatalog;
import com.tallania.player.Appearance;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GameAssetsTest {
    @Test
    void loadsEveryArtFileAndCutsEachItemIconAtItsCatalogRectangle() {
        Headless.start();
        // Construction opens every sheet the renderers read; PawnPoses throws on a wrong layout or missing hands.
        GameAssets assets = new GameAssets();
        TextureRegion stone = assets.itemIcon("tallania:stone");
        assertEquals(32, stone.getRegionWidth());
        assertEquals(26, stone.getRegionHeight());
        for (String id : ItemCatalog.ids()) {
            ItemCatalog.Item item = ItemCatalog.find(id);
            TextureRegion icon = assets.itemIcon(id);
            assertEquals(item.width() + "x" + item.height(), icon.getRegionWidth() + "x" + icon.getRegionHeight(), id);
            assertTrue(item.x() + item.width() <= icon.getTexture().getWidth() && item.y() + item.height() <= icon.getTexture().getHeight(), id + " lies outside " + item.asset());
        }
        TextureRegion left = assets.pawnFrame(Appearance.RED, true, true, 0.35f);
        assertTrue(left.isFlipX());
        assertEquals(192, left.getRegionHeight());
        assets.dispose();
    }

    @Test
    void everySoundTheAudioLoadsDecodes() {
        Headless.start();
        List<String> opened = new ArrayList<>(), broken = new ArrayList<>();
        Sound silent = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[]{Sound.class},
                (p, m, a) -> m.getReturnType() == long.class ? 0L : null);
        Audio previous = Gdx.audio;
        // Decodes each file as the desktop backend does: Vorbis through OggInputStream, PCM through WavInputStream.
        Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[]{Audio.class}, (p, m, a) -> {
            if (!m.getName().equals("newSound")) return null;
            FileHandle file = (FileHandle) a[0];
            opened.add(file.path());
            try {
                if (file.extension().equals("ogg")) { OggInputStream in = new OggInputStream(file.read()); in.read(new byte[4096]); assertEquals(1, in.getChannels()); in.close(); }
                else { Wav.WavInputStream in = new Wav.WavInputStream(file); assertTrue(in.dataRemaining > 0); in.close(); }
            } catch (Throwable e) { broken.add(file.path() + ": " + e); }
            return silent;
        });
        try { new GameAudio().dispose(); } finally { Gdx.audio = previous; }
        assertEquals(27, opened.size(), opened.toString());
        assertEquals(List.of(), broken);
    }
}
