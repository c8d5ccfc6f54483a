/*
 * Reads display choices from GameOptions, turns them into an LWJGL3 window configuration, and
 * starts the game with a new WorldStore. Fullscreen, when chosen, replaces the 1280x720 windowed
 * mode set on the line before it.
 */
package com.tallania;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.tallania.save.WorldStore;
import com.tallania.ui.GameOptions;

/** Opens the game window. */
public final class DesktopLauncher {
    public static void main(String[] args) {
        GameOptions options = new GameOptions();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Tallania");
        config.setWindowedMode(1280, 720);
        config.useVsync(options.vsync());
        config.setForegroundFPS(60);
        if (options.fullscreen()) config.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayMode());
        new Lwjgl3Application(new TallaniaGame(new WorldStore(), options), config);
    }

    private DesktopLauncher() {}
}
