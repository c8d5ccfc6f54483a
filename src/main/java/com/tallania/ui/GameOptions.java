/*
 * Loads the player's settings once in the constructor and rewrites the whole file after every
 * change, so the file follows the fields. Each setter checks, toggles or cycles one value and then
 * calls save, which stores all six keys. Loaded numbers are clamped to their ranges, and a failure
 * while loading stops at the failing key, so values read before it stay while the later ones keep
 * their defaults.
 */
package com.tallania.ui;

import com.tallania.player.Appearance;
import com.tallania.save.WorldStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Player name, tunic, display and sound settings, kept in options.properties under tallania.home. */
public final class GameOptions {
    private final Path file;
    private String playerName = "";
    private Appearance appearance = Appearance.BLUE;
    /**
     * fullscreen starts false.
     */
    private boolean vsync = true, fullscreen;
    /** 0 is Auto. */
    private int pixelScale;
    private float volume = 1f;

    public GameOptions() { this(WorldStore.home().resolve("options.properties")); }
    /** A missing or damaged file leaves the defaults. */
    public GameOptions(Path file) {
        this.file = file;
        // With no file, the defaults are used and nothing is written until the first change.
        if (!Files.exists(file)) return;
        var p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
            // A missing name stays empty, so the first setPlayerName must supply one.
            playerName = p.getProperty("name", "").strip();
            appearance = Appearance.valueOf(p.getProperty("appearance", "BLUE"));
            vsync = Boolean.parseBoolean(p.getProperty("vsync", "true"));
            fullscreen = Boolean.parseBoolean(p.getProperty("fullscreen", "false"));
            // Clamped to 0..4: "7" loads as 4 and "-2" as 0, matching the five steps of
            // cyclePixelScale.
            pixelScale = Math.max(0, Math.min(4, Integer.parseInt(p.getProperty("pixelScale", "0"))));
            // Clamped to 0..1, so "1.5" loads as 1. A non-numeric value throws
            // NumberFormatException, which the catch swallows.
            volume = Math.max(0, Math.min(1, Float.parseFloat(p.getProperty("volume", "1"))));
        } catch (IOException | RuntimeException damaged) { }
    }

    public String playerName() { return playerName; }
    public void setPlayerName(String value) {
        String name = value.strip();
        // The 24-character limit applies after stripping.
        if (name.isEmpty() || name.length() > 24) throw new IllegalArgumentException("Use a name of 1-24 characters.");
        playerName = name; save();
    }
    public Appearance appearance() { return appearance; }
    /**
     * The next appearance is the next ordinal modulo the length of Appearance.ALL, so the last one
     * wraps to index 0.
     */
    public void cycleAppearance() { appearance = Appearance.ALL[(appearance.ordinal() + 1) % Appearance.ALL.length]; save(); }
    public boolean vsync() { return vsync; }
    public void toggleVsync() { vsync = !vsync; save(); }
    public boolean fullscreen() { return fullscreen; }
    public void toggleFullscreen() { fullscreen = !fullscreen; save(); }
    public int pixelScale() { return pixelScale; }
    /** Auto, 1x, 2x, 3x, 4x, then Auto again. */
    public void cyclePixelScale() { pixelScale = (pixelScale + 1) % 5; save(); }
    public float volume() { return volume; }
    /** Steps of 25%, wrapping from 100% to silence. */
    public void cycleVolume() { volume = volume >= 1 ? 0 : Math.min(1, Math.round(volume * 4 + 1) / 4f); save(); }

    /**
     * The field is already changed in memory before this runs, so if the write throws, the new
     * value stays in effect but is not on disk.
     */
    private void save() {
        var p = new Properties();
        p.setProperty("name", playerName); p.setProperty("appearance", appearance.name()); p.setProperty("vsync", "" + vsync);
        p.setProperty("fullscreen", "" + fullscreen); p.setProperty("pixelScale", "" + pixelScale); p.setProperty("volume", "" + volume);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file)) { p.store(out, null); }
        } catch (IOException e) { throw new UncheckedIOException("Could not save options.", e); }
    }
}
