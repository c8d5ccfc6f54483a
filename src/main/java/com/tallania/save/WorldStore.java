/*
 * Keeps each world as a folder of Java properties files under a worlds directory beneath the home
 * path. create and rename build a WorldInfo and pass it to write, which stores world.properties;
 * list reads each folder back through info, so the keys written by write and read by info must
 * match. Chunk extras go through file, which maps a world key, a kind and chunk coordinates to a
 * path, so a key containing a slash nests inside the world's folder. write and saveExtra both go
 * through save, while list records failures in error instead of throwing.
 */
package com.tallania.save;

import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.world.Difficulty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

/**
 * Worlds as folders under the tallania.home system property (default ~/.tallania). Each world
 * keeps world.properties plus one properties file per chunk and kind of extra data; a world key
 * such as "id/storey-2" keeps a storey's extras in a folder of its own.
 */
public final class WorldStore {
    private final Path root;
    /**
     * Cleared at the start of each list call and overwritten on each failure, so after a list it
     * names only the last folder that failed.
     */
    private String error;

    public WorldStore() { this(home()); }
    public WorldStore(Path home) { root = home.resolve("worlds"); }
    /**
     * The tallania.home property wins; otherwise the path is the user.home property plus
     * "/.tallania".
     */
    public static Path home() { return Path.of(System.getProperty("tallania.home", System.getProperty("user.home") + "/.tallania")); }

    /** Null, or why some world folder could not be listed. */
    public String error() { return error; }

    public List<WorldInfo> list() {
        error = null; var out = new ArrayList<WorldInfo>();
        // A missing worlds folder is not an error and gives an empty list.
        if (!Files.isDirectory(root)) return out;
        try (Stream<Path> folders = Files.list(root)) {
            // Sorting the paths first, together with the stable sort below, keeps worlds whose
            // names differ only in case in folder order.
            for (Path folder : folders.sorted().toList()) {
                if (!Files.isDirectory(folder)) continue;
                // Any RuntimeException from read or info, such as a missing file, an unparsable
                // seed or a blank name, skips this one folder so that the other worlds are still
                // listed.
                try { out.add(info(folder.getFileName().toString(), read(folder.resolve("world.properties")))); }
                catch (RuntimeException damaged) { error = "Could not read world " + folder.getFileName() + "."; }
            }
        } catch (IOException e) { error = "Could not read the worlds folder."; }
        out.sort(Comparator.comparing(w -> w.name().toLowerCase(Locale.ROOT)));
        return out;
    }

    public WorldInfo create(String name, long seed, Appearance appearance, GameMode mode, Difficulty difficulty) {
        name = name(name);
        // Example: "My World!" lowercases to "my world!", the run of non-alphanumerics becomes
        // "my-world-", and trimming the edge dash gives "my-world". A name made only of symbols,
        // such as "!!!", leaves an empty base, so the id becomes "world".
        String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""), id = base.isEmpty() ? "world" : base;
        // The suffix counts up from 2 until no folder exists: with "my-world" and "my-world-2"
        // taken, the id becomes "my-world-3".
        for (int n = 2; Files.exists(root.resolve(id)); n++) id = (base.isEmpty() ? "world" : base) + "-" + n;
        // New worlds always get landscape 1.
        var info = new WorldInfo(id, name, seed, mode, difficulty, appearance, 1);
        write(info);
        return info;
    }

    public WorldInfo rename(WorldInfo info, String name) {
        // The id is kept, so the folder and its chunk files stay in place; only the new name is
        // checked.
        var renamed = new WorldInfo(info.id(), name(name), info.seed(), info.mode(), info.difficulty(), info.appearance(), info.landscape());
        write(renamed);
        return renamed;
    }

    /** Saves the world's settings when it is created or renamed. */
    public void write(WorldInfo info) {
        var p = new Properties();
        p.setProperty("name", info.name()); p.setProperty("seed", "" + info.seed()); p.setProperty("mode", info.mode().name());
        p.setProperty("difficulty", info.difficulty().name()); p.setProperty("appearance", info.appearance().name()); p.setProperty("landscape", "" + info.landscape());
        save(root.resolve(info.id()).resolve("world.properties"), p);
    }

    public void delete(WorldInfo info) {
        Path folder = root.resolve(info.id());
        // A missing folder throws before the walk, so deleting twice fails the second time.
        if (!Files.isDirectory(folder)) throw new IllegalArgumentException("That world no longer exists.");
        try (Stream<Path> files = Files.walk(folder)) {
            // Reverse path order puts every entry before its parent directory, so each directory
            // is already empty when it is deleted.
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) { throw new UncheckedIOException("Could not delete the world.", e); }
    }

    /** Blank text gives a random seed, a number itself, and other text a stable hash of it. */
    public static long seed(String text) {
        String t = text.strip();
        // Strip first, so " 42 " parses as 42 and all-space text counts as blank.
        if (t.isEmpty()) return ThreadLocalRandom.current().nextLong();
        // Example: "hello" is not a long, so its String.hashCode widened to long is used. Such
        // seeds always lie within int range, and digits too long for a long also fall back to the
        // hash.
        try { return Long.parseLong(t); } catch (NumberFormatException words) { return t.hashCode(); }
    }

    public Properties extra(String world, int cx, int cy) { return extra(world, cx, cy, "stations"); }
    /** The saved properties, or an empty set when none were saved. */
    public Properties extra(String world, int cx, int cy, String kind) {
        Path file = file(world, cx, cy, kind);
        // A file that exists but cannot be read throws UncheckedIOException; only a missing file
        // gives the empty set.
        return Files.exists(file) ? read(file) : new Properties();
    }
    public void saveExtra(String world, int cx, int cy, Properties p) { saveExtra(world, cx, cy, p, "stations"); }
    public void saveExtra(String world, int cx, int cy, Properties p, String kind) { save(file(world, cx, cy, kind), p); }

    private Path file(String world, int cx, int cy, String kind) {
        // Example: world "id/storey2", kind "stations" and chunk (-1, 3) give
        // worlds/id/storey2/stations/-1_3.properties.
        return root.resolve(world).resolve(kind).resolve(cx + "_" + cy + ".properties");
    }
    private static String name(String name) {
        String n = name.strip();
        // The length is measured after stripping, so surrounding spaces neither count nor are
        // stored.
        if (n.isEmpty() || n.length() > 48) throw new IllegalArgumentException("Use a world name of 1-48 characters.");
        return n;
    }
    private static WorldInfo info(String id, Properties p) {
        // A missing name becomes "" and is rejected by name; a missing landscape reads as 0.
        return new WorldInfo(id, name(p.getProperty("name", "")), Long.parseLong(p.getProperty("seed")), GameMode.parse(p.getProperty("mode")),
                Difficulty.parse(p.getProperty("difficulty")), Appearance.valueOf(p.getProperty("appearance")), Integer.parseInt(p.getProperty("landscape", "0")));
    }
    private static Properties read(Path file) {
        var p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(in); }
        catch (IOException e) { throw new UncheckedIOException("Could not read " + file.getFileName() + ".", e); }
        return p;
    }
    /** Written to a temporary file first, so a crash never leaves half a file. */
    private static void save(Path file, Properties p) {
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits beside the target, in the same directory, so the move below
            // stays on one file system.
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temporary)) { p.store(out, null); }
            // ATOMIC_MOVE replaces the target in one step; a file system that cannot do this
            // throws an IOException, reported as "Could not save the world."
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { throw new UncheckedIOException("Could not save the world.", e); }
    }
}
