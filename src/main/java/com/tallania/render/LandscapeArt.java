/*
 * Builds four recoloured copies of the grass tileset, one per terrain style 1 to 4, and slices
 * each into 32x32 quarter-tile regions indexed by style, a 4-bit neighbour mask and a quarter
 * number. Style 1 also supplies the raised-ground quarters and three cliff tiles. Index 0 of the
 * per-style arrays stays null, and dispose releases the textures that all these regions point
 * into.
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.world.Landform;

/** Recoloured terrain tilesets split into quarter tiles for each neighbour mask. */
public final class LandscapeArt implements Disposable {
    private final Texture[] textures = new Texture[5];
    public final TextureRegion[][][] quarters = new TextureRegion[5][16][4];
    public final TextureRegion[][] raised = new TextureRegion[16][4];
    public final TextureRegion[] cliff = new TextureRegion[3];

    public LandscapeArt() {
        for (int style = 1; style <= 4; style++) {
            Pixmap p = new Pixmap(Gdx.files.internal("assets/grass.png"));
            p.setBlending(Pixmap.Blending.None);
            for (int y = 0; y < p.getHeight(); y++) {
                for (int x = 0; x < p.getWidth(); x++) {
                    int c = p.getPixel(x, y);
                    int r = c >>> 24, g = (c >>> 16) & 255, b = (c >>> 8) & 255;
                    // Only pixels with nonzero alpha whose green exceeds both red and blue are
                    // recoloured; every other pixel keeps its original colour.
                    if ((c & 255) != 0 && g > r && g > b) {
                        // l is a weighted grey level that each style shifts by fixed per-channel
                        // offsets, e.g. r=60, g=120, b=30 gives l=(120+360+30)/6=85.
                        int l = (r * 2 + g * 3 + b) / 6, nr, ng, nb;
                        if (style == Landform.HIGHLANDS.ordinal()) { nr = l + 8; ng = l + 18; nb = l + 7; }
                        else if (style == Landform.FROSTLAND.ordinal()) { nr = l + 60; ng = l + 72; nb = l + 79; }
                        else { nr = l + 45; ng = l + (style == Landform.COAST.ordinal() ? 29 : 5); nb = l - (style == Landform.COAST.ordinal() ? 9 : 23); }
                        // Red and green only ever grow from l, so they need just an upper clamp;
                        // blue can drop below zero in the last branch, hence the clamp at both
                        // ends. Alpha is copied unchanged.
                        p.drawPixel(x, y, (Math.min(255,nr)<<24)|(Math.min(255,ng)<<16)|(Math.max(0,Math.min(255,nb))<<8)|(c&255));
                    }
                }
            }
            Texture t = new Texture(p);
            p.dispose();
            t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            textures[style] = t;
            for (int mask = 0; mask < 16; mask++) for (int q = 0; q < 4; q++) {
                boolean xe = (q & 1) != 0, ye = (q & 2) != 0;
                // Bit 2 for right quarters or bit 8 for left quarters picks the middle column when
                // set and otherwise the outer column on that side; bits 1 and 4 do the same for
                // rows. E.g. mask 0, quarter 0 gives col 0, row 2, region (0,160).
                int col = (mask & (xe ? 2 : 8)) != 0 ? 1 : xe ? 2 : 0;
                int row = (mask & (ye ? 1 : 4)) != 0 ? 1 : ye ? 0 : 2;
                quarters[style][mask][q] = new TextureRegion(t, col * 64 + (xe ? 32 : 0), row * 64 + (ye ? 0 : 32), 32, 32);
                if (style == 1) {
                    // Raised quarters reuse the same layout five tiles (320 px) further right, and
                    // are taken from the style 1 sheet only.
                    raised[mask][q] = new TextureRegion(t, (col + 5) * 64 + (xe ? 32 : 0), row * 64 + (ye ? 0 : 32), 32, 32);
                }
            }
        }
        for (int i = 0; i < 3; i++) cliff[i] = new TextureRegion(textures[1], (5 + i) * 64, 256, 64, 64);
    }

    @Override
    public void dispose() {
        for (Texture t : textures) if (t != null) t.dispose();
    }
}
