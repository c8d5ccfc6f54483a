/*
 * Loads every texture the game draws in the constructor, which needs libGDX's file system to be
 * up. Every file texture goes through file(), which caches one Texture per path and records it in
 * textures, so dispose() frees each one once; the white pixel is recorded by hand. strip() cuts
 * sprite-sheet rows into Animations, with flipped copies for left-facing frames. Item icons are
 * cut from the catalog's rectangles, and the pawn, decoration, house, water and creature art is
 * looked up by ordinal or index.
 */
package com.tallania.assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.creature.Creature;
import com.tallania.item.ItemCatalog;
import com.tallania.player.Appearance;
import com.tallania.render.BuildingArt;
import com.tallania.render.ExpeditionArt;
import com.tallania.render.LandscapeArt;
import com.tallania.render.PawnPoses;
import com.tallania.render.RealmArt;
import com.tallania.world.DecorationType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Every texture the game draws, loaded once after libGDX is up and freed by dispose(). */
public final class GameAssets implements Disposable {
    public static final class Ui { public NinePatch button, pressed, table, slot, paper; }
    /**
     * The white 1x1 texture is tinted through the batch colour to make bars, overlays and
     * outlines.
     */
    public Texture pixel;
    public PawnPoses pawnPoses;
    public ExpeditionArt expeditionArt;
    public final Ui ui = new Ui();
    public Animation<TextureRegion> sheepIdleLeft, sheepIdleRight, sheepGrazeLeft, sheepGrazeRight, sheepWalkLeft, sheepWalkRight;
    public BuildingArt buildingArt;
    public LandscapeArt landscapeArt;
    public RealmArt realmArt;
    /** Indexed by DecorationType.ordinal(). */
    public final Animation<TextureRegion>[] decorations = new Animation[DecorationType.ALL.length];
    /** house1 to house3. */
    public final TextureRegion[] houses = new TextureRegion[3];
    public TextureRegion water;
    /** Indexed by Creature.Kind.ordinal(). */
    public final TextureRegion[] creatures = new TextureRegion[Creature.Kind.values().length];
    /**
     * Owned textures, each freed once by dispose().
     */
    private final Array<Texture> textures = new Array<>();
    private final Map<String, Texture> byFile = new HashMap<>();
    /**
     * Keyed by the catalog's canonical id, which is the same key itemIcon() resolves to.
     */
    private final Map<String, TextureRegion> icons = new HashMap<>();
    /** Indexed [look][walk*2 + left], like PawnPoses.body(). */
    private final Animation<TextureRegion>[][] pawns = new Animation[Appearance.ALL.length][4];

    public GameAssets() {
        Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        white.setColor(1, 1, 1, 1);
        white.fill();
        // The pixel data is uploaded into the texture, and the pixmap is then released.
        pixel = new Texture(white);
        textures.add(pixel);
        white.dispose();
        pawnPoses = new PawnPoses();
        expeditionArt = new ExpeditionArt();
        // BuildingArt receives ExpeditionArt, so ExpeditionArt must be built first.
        buildingArt = new BuildingArt(expeditionArt);
        landscapeArt = new LandscapeArt();
        realmArt = new RealmArt();
        ui.button = patch("ui/button");
        ui.pressed = patch("ui/pressed");
        ui.table = patch("ui/table");
        ui.slot = patch("ui/slot");
        ui.paper = patch("ui/paper");
        // The left and right strips cut the same cached texture, so the two directions differ only
        // in their flipped regions.
        sheepIdleRight = strip("sheep-idle", 128, 128, 4, 0.2f, false);
        sheepIdleLeft = strip("sheep-idle", 128, 128, 4, 0.2f, true);
        sheepGrazeRight = strip("sheep-graze", 128, 128, 4, 0.25f, false);
        sheepGrazeLeft = strip("sheep-graze", 128, 128, 4, 0.25f, true);
        sheepWalkRight = strip("sheep-walk", 128, 128, 4, 0.12f, false);
        sheepWalkLeft = strip("sheep-walk", 128, 128, 4, 0.12f, true);
        for (Appearance look : Appearance.ALL) {
            // The BLUE sheets have no colour in their file name, as in PawnPoses.
            String prefix = look == Appearance.BLUE ? "pawn-" : "pawn-" + look.name().toLowerCase(Locale.ROOT) + "-";
            // The frame times match PawnPoses, so a pawn picking something up keeps its step.
            for (int left = 0; left < 2; left++) {
                // Slots 0 and 1 hold idle right and left (8 frames). Slots 2 and 3 hold run right
                // and left (6 frames).
                pawns[look.ordinal()][left] = strip(prefix + "idle", 192, 192, 8, 0.14f, left == 1);
                pawns[look.ordinal()][2 + left] = strip(prefix + "run", 192, 192, 6, 0.1f, left == 1);
            }
        }
        // Decorations use their own frame size and count at 0.15 s per frame and are never
        // flipped.
        for (DecorationType type : DecorationType.ALL) decorations[type.ordinal()] = strip(type.asset, type.width, type.height, type.frames, 0.15f, false);
        for (int i = 0; i < 3; i++) houses[i] = new TextureRegion(file("assets/house" + (i + 1) + ".png"));
        water = new TextureRegion(file("assets/water.png"));
        Texture creatureSheet = file("assets/creatures.png");
        // The creature sheet is one row of 64 px cells, and kind i sits at x = i*64.
        for (int i = 0; i < creatures.length; i++) creatures[i] = new TextureRegion(creatureSheet, i * 64, 0, 64, 64);
        // Many items can share one texture, and each gets its own region at the catalog's
        // rectangle.
        for (ItemCatalog.Item item : ItemCatalog.ALL) icons.put(item.id(), new TextureRegion(file(item.asset()), item.x(), item.y(), item.width(), item.height()));
    }

    /** One texture per file, however many regions cut it. */
    private Texture file(String path) {
        // computeIfAbsent loads a path only on its first request.
        return byFile.computeIfAbsent(path, p -> {
            Texture t = new Texture(Gdx.files.internal(p));
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            textures.add(t);
            return t;
        });
    }

    /** A 12x12 panel image whose 4 px border stays unstretched. */
    private NinePatch patch(String name) { return new NinePatch(file("assets/" + name + ".png"), 4, 4, 4, 4); }

    /** A looping row of count frames from the sheet's left edge; the left-facing copy is flipped. */
    private Animation<TextureRegion> strip(String name, int width, int height, int count, float interval, boolean flip) {
        Texture t = file("assets/" + name + ".png");
        TextureRegion[] frames = new TextureRegion[count];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new TextureRegion(t, i * width, 0, width, height);
            // The flip is horizontal only. With flip false the frame is unchanged.
            frames[i].flip(flip, false);
        }
        return new Animation<>(interval, frames);
    }

    public TextureRegion pawnFrame(Appearance look, boolean walking, boolean left, float time) {
        // Walking adds 2 and facing left adds 1. For example, walking left reads slot 3.
        return pawns[look.ordinal()][(walking ? 2 : 0) + (left ? 1 : 0)].getKeyFrame(time, true);
    }

    /** The catalog rectangle of the item's art; find() resolves prefixes and aliases and throws for unknown ids. */
    public TextureRegion itemIcon(String id) { return icons.get(ItemCatalog.find(id).id()); }

    /**
     * The art helpers are released before the shared textures.
     */
    @Override public void dispose() {
        pawnPoses.dispose();
        buildingArt.dispose();
        expeditionArt.dispose();
        landscapeArt.dispose();
        realmArt.dispose();
        for (Texture t : textures) t.dispose();
    }
}
