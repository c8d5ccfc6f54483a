/*
 * Builds two textures: a 112x16 strip painted in code with four brick floor variants, a molten
 * tile and two small object sprites, and a 128x64 strip of two 64x64 tiles sampled from the
 * building material sheet and blended to tile without seams. Floors and lava point into the
 * sampled strip, riftstone and striker into the painted one, so dispose releases both.
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;

/** Procedural realm tiles plus terrain sampled from the building material sheet. */
public final class RealmArt implements Disposable {
    private final Texture texture;
    private final Texture terrainTexture;
    public final TextureRegion[] floors = new TextureRegion[4];
    public final TextureRegion lava, riftstone, striker;

    public RealmArt() {
        Pixmap p = new Pixmap(112, 16, Pixmap.Format.RGBA8888);
        for (int variant = 0; variant < 4; variant++) {
            int o = variant * 16;
            // Each 16-pixel variant gets four 4-pixel courses: a dark mortar line, a joint shifted
            // half a tile on alternate rows and two pixels per variant, and a highlight line just
            // below the mortar.
            p.setColor(Color.valueOf(variant % 2 == 0 ? "8f493e" : "934b40"));
            p.fillRectangle(o, 0, 16, 16);
            for (int row = 0; row < 4; row++) {
                p.setColor(Color.valueOf("5b3031"));
                p.drawLine(o, row * 4, o + 15, row * 4);
                int x = (row % 2) * 8 + variant * 2;
                p.drawLine(o + x, row * 4, o + x, row * 4 + 3);
                p.setColor(Color.valueOf("ae6450"));
                p.drawLine(o + 1, row * 4 + 1, o + 14, row * 4 + 1);
            }
        }
        p.setColor(Color.valueOf("a83b2b")); p.fillRectangle(64, 0, 16, 16);
        p.setColor(Color.valueOf("ef743b"));
        // The modular sum scatters highlight pixels in a fixed diagonal pattern, where 5 of every
        // 17 residues pass.
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) if ((x*13+y*7)%17 < 5) p.drawPixel(64+x, y);
        p.setColor(Color.valueOf("ffca70")); p.drawLine(65,5,69,8); p.drawLine(69,8,70,14); p.drawLine(76,0,75,5);
        p.setColor(Color.valueOf("292b47")); p.fillRectangle(82, 5, 12, 8);
        p.setColor(Color.valueOf("65718c")); p.fillRectangle(84, 3, 7, 8);
        p.setColor(Color.valueOf("a0baca")); p.drawLine(84,4,90,4); p.setColor(Color.valueOf("ad86bf")); p.drawLine(86,7,90,9);
        p.setColor(Color.valueOf("383c48")); p.fillRectangle(98, 4, 5, 9);
        p.setColor(Color.valueOf("9cb7c1")); p.fillRectangle(99, 4, 3, 7);
        p.setColor(Color.valueOf("d49b56")); p.fillRectangle(104, 7, 5, 4);
        p.setColor(Color.valueOf("fff0a1")); p.drawPixel(105,4); p.drawPixel(107,2);
        texture = new Texture(p);
        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        p.dispose();

        Pixmap source = new Pixmap(Gdx.files.internal("assets/building-materials.png"));
        Pixmap terrain = new Pixmap(128, 64, Pixmap.Format.RGBA8888);
        // Each call gets a 346-pixel square of the source and a 64x64 destination, the first at x
        // 0 and the second at x 64 of the terrain strip.
        BuildingArt.sample(source, terrain, 732, 732, 346, 346, 0, 0, 64, 64);
        BuildingArt.sample(source, terrain, 1094, 732, 346, 346, 64, 0, 64, 64);
        periodic(terrain, 0);
        periodic(terrain, 64);
        source.dispose();
        terrainTexture = new Texture(terrain);
        terrainTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        terrain.dispose();
        for (int i = 0; i < 4; i++) {
            // All four floor entries share the same sampled tile.
            floors[i] = new TextureRegion(terrainTexture, 0, 0, 64, 64);
        }
        lava = new TextureRegion(terrainTexture, 64, 0, 64, 64);
        riftstone = new TextureRegion(texture, 80, 0, 16, 16);
        striker = new TextureRegion(texture, 96, 0, 16, 16);
    }

    /** Blends opposite edges of a 64x64 tile so it repeats without visible seams. */
    private static void periodic(Pixmap p, int offset) {
        // Blending is off so drawPixel replaces the pixel with the mixed colour instead of
        // compositing over it.
        p.setBlending(Pixmap.Blending.None);
        final int width = 6;
        for (int axis = 0; axis < 2; axis++) {
            for (int line = 0; line < 64; line++) {
                for (int edge = 0; edge < width; edge++) {
                    // Axis 0 pairs column edge with column 63 - edge on every row, then axis 1
                    // pairs rows the same way, so corner pixels are blended twice.
                    int ax = offset + (axis == 0 ? edge : line);
                    int ay = axis == 0 ? line : edge;
                    int bx = offset + (axis == 0 ? 63 - edge : line);
                    int by = axis == 0 ? line : 63 - edge;
                    int a = p.getPixel(ax, ay), b = p.getPixel(bx, by);
                    // Weight falls from 0.5 at the outermost pixels, where both sides become their
                    // average, to 1/12 at edge 5; both pixels are read before either is written.
                    float t = (width - edge) / (width * 2f);
                    p.drawPixel(ax, ay, mix(a, b, t));
                    p.drawPixel(bx, by, mix(b, a, t));
                }
            }
        }
    }

    private static int mix(int a, int b, float t) {
        // Alpha starts at 255 and each colour channel is interpolated linearly, so the result is
        // always opaque and t = 0 returns the colour of a.
        int out = 255;
        for (int shift : new int[] { 24, 16, 8 }) {
            int av = a >>> shift & 255, bv = b >>> shift & 255;
            out |= Math.round(av + (bv - av) * t) << shift;
        }
        return out;
    }

    @Override public void dispose() {
        texture.dispose();
        terrainTexture.dispose();
    }
}
