package com.tallania.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

/** The menus' font: libGDX's bundled bitmap font, drawn with nearest filtering by its users. */
public final class PixelFont {
    public static BitmapFont create() { return new BitmapFont(); }

    private PixelFont() {}
}
