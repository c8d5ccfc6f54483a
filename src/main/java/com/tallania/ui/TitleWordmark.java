/*
 * Draws a fixed word from a 5x7 bitmap font as squares of one texture, centered on a point, in
 * three colored layers.
 */
package com.tallania.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

final class TitleWordmark {
    /**
     * Each glyph is seven rows of five '1' or '0' joined by '/', so row y starts at index y*6.
     */
    private static final String[] LETTERS = {"11111/10000/10000/11110/10000/10000/11111","10001/10001/10001/10001/10001/01010/00100","11111/10000/10000/11110/10000/10000/11111","11110/10001/10001/11110/10100/10010/10001","01111/10000/10000/10111/10001/10001/01110","11110/10001/10001/11110/10100/10010/10001","01110/10001/10001/10001/10001/10001/01110","10001/10001/10001/10001/10001/01010/00100","11111/10000/10000/11110/10000/10000/11111"};
    static void draw(SpriteBatch batch, Texture pixel, float center, float top, int size) {
        // Each glyph takes 6 columns including a gap, minus the last gap: 9 glyphs span 53
        // columns, 106 pixels at size 2, so left = center - 53.
        float left = Math.round(center - (LETTERS.length * 6 - 1) * size / 2f);
        // Layers draw in order: a shadow one size lower, a mid tone 1 pixel higher, then the face.
        // Rows go downward from top.
        for (int layer = 0; layer < 3; layer++) { float dy = layer == 0 ? -size : layer == 1 ? 1 : 0; if (layer == 0) batch.setColor(0.08f, 0.16f, 0.12f, 1); else if (layer == 1) batch.setColor(0.34f, 0.27f, 0.12f, 1); else batch.setColor(0.96f, 0.89f, 0.63f, 1); for (int i = 0; i < LETTERS.length; i++) { String glyph = LETTERS[i]; for (int y = 0; y < 7; y++) for (int x = 0; x < 5; x++) if (glyph.charAt(y * 6 + x) == '1') batch.draw(pixel, left + (i * 6 + x) * size, top - (y + 1) * size + dy, size, size); } }
        batch.setColor(1, 1, 1, 1);
    }
}
