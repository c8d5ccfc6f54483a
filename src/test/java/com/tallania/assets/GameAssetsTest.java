/*
 * Checks that every sound GameAudio asks for decodes with the desktop backend's readers. Gdx.audio
 * becomes a proxy whose newSound records the path, decodes the file and hands back a silent Sound;
 * all other audio calls return null. Failures are collected in a list rather than thrown, so one
 * run reports every bad file, and the real audio is restored in finally.
 */
package com.tallania.assets;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.lwjgl3.audio.OggInputStream;
import com.badlogic.gdx.backends.lwjgl3.audio.Wav;
import com.badlogic.gdx.files.FileHandle;
import com.tallania.Headless;
import com.tallania.audio.GameAudio;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class GameAssetsTest {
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
        // The count is the number of newSound calls made while GameAudio is built and disposed.
        assertEquals(27, opened.size(), opened.toString());
        assertEquals(List.of(), broken);
    }
}
