/*
 * Resamples a 4x4 grid of differently sized cells from the sandbox atlas into a 256x256 texture of
 * sixteen 64x64 frames with hard-edged alpha, exposed by index. Four bank strips are cut from the
 * edges of frame 3, and item() maps item ids to frame indices for callers of frame().
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/** Sandbox sprites resampled from the atlas into sixteen pixelated 64x64 frames. */
public final class SandboxArt implements Disposable {
    private final Texture texture;
    private final TextureRegion[] frames = new TextureRegion[16];

    public SandboxArt() {
        Pixmap source = new Pixmap(Gdx.files.internal("assets/sandbox-atlas.png"));
        // Column and row origins and sizes of the source cells; frame i uses column i % 4 and row
        // i / 4.
        int[] xs = { 46, 355, 671, 960 }, ys = { 53, 356, 645, 970 };
        int[] widths = { 241, 266, 234, 257 }, heights = { 227, 241, 264, 219 };
        Pixmap out = new Pixmap(256, 256, Pixmap.Format.RGBA8888);
        out.setBlending(Pixmap.Blending.None);
        for (int i = 0; i < 16; i++) {
            int col = i % 4, row = i / 4;
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) {
                // Samples the centre of each of 64 equal slices of the cell; e.g. column 0 (x 46,
                // width 241) reads source x 47 for x = 0 and 285 for x = 63.
                int rgba = source.getPixel(xs[col] + (2*x + 1) * widths[col] / 128,
                        ys[row] + (2*y + 1) * heights[row] / 128);
                out.drawPixel(col * 64 + x, row * 64 + y,
                        (rgba & 255) < 128 ? 0 : (rgba | 255));
            }
        }
        texture = new Texture(out);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        for (int i = 0; i < 16; i++) frames[i] = new TextureRegion(texture, i % 4 * 64, i / 4 * 64, 64, 64);
        banks[0] = new TextureRegion(frames[3], 6, 16, 8, 32);    // west
        banks[1] = new TextureRegion(frames[3], 50, 16, 8, 32);   // east
        banks[2] = new TextureRegion(frames[3], 16, 6, 32, 8);    // north
        banks[3] = new TextureRegion(frames[3], 16, 52, 32, 8);   // south
        source.dispose();
        out.dispose();
    }

    /**
     * Declared below the constructor but still initialised before its body runs, as every field
     * initialiser is.
     */
    private final TextureRegion[] banks = new TextureRegion[4];

    /** Bank side: 0 west, 1 east, 2 north, 3 south. */
    public TextureRegion bank(int side) { return banks[side]; }

    public TextureRegion frame(int growth) { return frames[growth]; }

    public static int item(String id) {
        // A null id makes the string switch throw a NullPointerException.
        switch (id) {
            case "wheat": case "bread": return 8;
            case "wheat_seed": return 9;
            case "fish": case "cooked_fish": return 10;
            case "guardian_idol": case "archer_tower": return 11;
            case "spike_trap": return 12;
            case "feeder": return 13;
            case "aquamarine": return 14;
            case "ember_idol": case "ember_crown": return 15;
            case "water_channel": return 3;
            case "fishing_rod": return 4;
            case "grappling_hook": case "rope_ladder": return 5;
            case "mining_bomb": return 6;
            case "tide_boots": return 7;
            case "ditch": case "farmland": case "earth_fill": case "bridge": return 0;
            // -1 marks an id with no frame; passing it to frame(), which does no range check,
            // would throw an index exception.
            default: return -1;
        }
    }

    @Override public void dispose() { texture.dispose(); }
}
