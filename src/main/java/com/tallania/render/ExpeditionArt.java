/*
 * Composes one 768x640 texture at construction. It holds 24 effect frames from a six-column sheet,
 * each scaled to 96x96 in a 128-pixel cell, and 16 cave tiles scaled to 64x64 in two rows starting
 * at y 512. The four animations are slices of the effect frames, and shaft, ladderIcon and cave
 * hand out single regions. dispose frees the one shared texture.
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/** Expedition effects and cave tiles sliced from one atlas. */
public final class ExpeditionArt implements Disposable {
    private final Texture texture;
    private final TextureRegion[] effects = new TextureRegion[24];
    private final TextureRegion[] cave = new TextureRegion[16];
    public final Animation<TextureRegion> wildfire;
    public final Animation<TextureRegion> explosion;
    public final Animation<TextureRegion> campfire;
    public final Animation<TextureRegion> fuse;

    public ExpeditionArt() {
        Pixmap sheet = new Pixmap(768, 640, Pixmap.Format.RGBA8888);
        Pixmap fx = new Pixmap(Gdx.files.internal("assets/expedition-effects-source.png"));
        for (int i = 0; i < 24; i++) {
            BuildingArt.sample(fx, sheet, i % 6 * 256, i / 6 * 256, 256, 256,
                    i % 6 * 128, i / 6 * 128, 96, 96);
        }
        fx.dispose();
        Pixmap cavePart = new Pixmap(Gdx.files.internal("assets/cavern-source.png"));
        // Source rectangles on the cavern sheet, each {x, y, width, height}, one per cave tile
        // index.
        int[][] source = {
            {69, 65, 218, 214}, {370, 66, 220, 213}, {673, 65, 221, 215}, {976, 67, 219, 212},
            {49, 338, 254, 251}, {356, 339, 248, 252}, {659, 339, 250, 252}, {961, 336, 251, 255},
            {59, 647, 226, 261}, {362, 676, 235, 234}, {688, 695, 197, 218}, {962, 623, 254, 297},
            {32, 938, 305, 261}, {374, 990, 230, 208}, {651, 1033, 264, 149}, {964, 998, 266, 189}
        };
        for (int i = 0; i < 16; i++) {
            int[] r = source[i];
            // Tile i goes to column i % 8 in 96-pixel steps and row i / 8 below y 512, so tile 9
            // lands at (96, 576).
            BuildingArt.sample(cavePart, sheet, r[0], r[1], r[2], r[3], i % 8 * 96, 512 + i / 8 * 64, 64, 64);
        }
        cavePart.dispose();
        texture = new Texture(sheet);
        sheet.dispose();
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // These regions must use the same cell layout as the sampling loops above, or they would
        // slice the wrong pixels.
        for (int i = 0; i < 24; i++) effects[i] = new TextureRegion(texture, i % 6 * 128, i / 6 * 128, 96, 96);
        for (int i = 0; i < 16; i++) cave[i] = new TextureRegion(texture, i % 8 * 96, 512 + i / 8 * 64, 64, 64);
        // Frames 0-5, 6-11 and 12-17 form the six-frame animations and 18-20 the fuse; 21-23 are
        // read singly by shaft and ladderIcon.
        wildfire = animation(0, 6, 0.10f);
        explosion = animation(6, 6, 0.13f);
        campfire = animation(12, 6, 0.14f);
        fuse = animation(18, 3, 0.09f);
    }

    private Animation<TextureRegion> animation(int start, int n, float dt) {
        TextureRegion[] frames = new TextureRegion[n];
        System.arraycopy(effects, start, frames, 0, n);
        return new Animation<>(dt, frames);
    }

    public TextureRegion shaft(boolean ascending) { return effects[ascending ? 22 : 21]; }
    public TextureRegion ladderIcon() { return effects[23]; }
    public TextureRegion cave(int i) { return cave[i]; }

    @Override public void dispose() { texture.dispose(); }
}
