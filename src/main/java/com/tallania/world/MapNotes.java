/*
 * Holds up to 128 map notes of two kinds: named markers, unique by case-insensitive name, and
 * labels, unique by tile, underground flag and storey. put replaces by key, nearest lists markers
 * by distance, pruneRemovedLabels drops labels whose object is gone, and save writes one indexed
 * "notes" property set.
 */
package com.tallania.world;

import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.save.WorldStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public final class MapNotes {
    public record Entry(String name, int x, int y, boolean underground, int storey, boolean label) {
        public Entry {
            // Names must be 1 to 24 printable ASCII characters, space to tilde, and not all
            // spaces; the coordinate check reuses this message.
            if (name == null || name.isBlank() || name.length() > 24 || !name.matches("[ -~]+"))
                throw new IllegalArgumentException("Use a name of 1-24 plain characters.");
            if (Math.abs((long) x) > 2_000_000_000L || Math.abs((long) y) > 2_000_000_000L || storey < -8 || storey > 8) throw new IllegalArgumentException("Use a name of 1-24 plain characters.");
        }
    }
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * A label key ignores the name, so a new label on the same tile and level replaces the old; a
     * marker key ignores position, so "Camp" and "camp" share one slot.
     */
    private static String key(Entry e) { return e.label ? "label:" + e.x + ":" + e.y + ":" + e.underground + ":" + e.storey : "mark:" + e.name.toLowerCase(Locale.ROOT); }
    public void put(Entry e) {
        // Overwriting an existing key is still allowed at the limit.
        String key = key(e); if (!entries.containsKey(key) && entries.size() >= 128) throw new IllegalArgumentException("Remove an old map note first (128 maximum).");
        entries.put(key, e);
    }
    public void unlabel(int x, int y, boolean below, int storey) { entries.remove("label:" + x + ":" + y + ":" + below + ":" + storey); }
    public void pruneRemovedLabels(List<int[]> cells, boolean below, int storey, WorldChanges changes) {
        // Drops labels on this level at any of the given cells that no object-layer edit still
        // covers.
        entries.values().removeIf(e -> e.label && e.underground == below && e.storey == storey && cells.stream().anyMatch(p -> p[0] == e.x && p[1] == e.y) && changes.covering(e.x, e.y, Layer.OBJECT) == null);
    }
    public void remove(String name) { if (entries.remove("mark:" + name.toLowerCase(Locale.ROOT)) == null) throw new IllegalArgumentException("No marker named " + name + "."); }
    public List<Entry> all() { return List.copyOf(entries.values()); }
    /**
     * Labels are skipped; markers on this level are sorted by distance from their tile centre to
     * the point, and a limit of 0 returns an empty list.
     */
    public List<Entry> nearest(double px, double py, boolean below, int storey, int limit) {
        if (limit < 0 || limit > 128) throw new IllegalArgumentException("Invalid marker limit");
        var list = new ArrayList<Entry>(); for (var e : entries.values()) if (!e.label && e.underground == below && e.storey == storey) list.add(e);
        list.sort(Comparator.comparingDouble(e -> Math.hypot((e.x + .5) * 64 - px, (e.y + .5) * 64 - py)));
        return List.copyOf(list.subList(0, Math.min(limit, list.size())));
    }
    /**
     * Entries go through put, so a later entry with a duplicate key replaces the earlier one.
     */
    public void replicated(List<Entry> list) { if (list.size() > 128) throw new IllegalArgumentException("Too many map notes"); entries.clear(); for (Entry e : list) put(e); }
    public void save(WorldStore store, String world) {
        var p = new Properties(); p.setProperty("version", "1"); p.setProperty("count", "" + entries.size()); int n = 0;
        for (var e : entries.values()) { String k = n++ + "."; p.setProperty(k + "name", e.name); p.setProperty(k + "x", "" + e.x); p.setProperty(k + "y", "" + e.y); p.setProperty(k + "below", "" + e.underground); p.setProperty(k + "floor", "" + e.storey); p.setProperty(k + "label", "" + e.label); }
        store.saveExtra(world, 0, 0, p, "notes");
    }
    public static MapNotes load(WorldStore store, String world) {
        var notes = new MapNotes(); var p = store.extra(world, 0, 0, "notes"); if (p.isEmpty()) return notes;
        // A missing count reads as 0, and parseBoolean below yields true only for "true" in any
        // case.
        int n = Integer.parseInt(p.getProperty("count", "0")); if (!"1".equals(p.getProperty("version")) || n < 0 || n > 128) throw new IllegalStateException("Invalid map notes");
        for (int i = 0; i < n; i++) { String k = i + "."; notes.put(new Entry(p.getProperty(k + "name"), Integer.parseInt(p.getProperty(k + "x")), Integer.parseInt(p.getProperty(k + "y")), Boolean.parseBoolean(p.getProperty(k + "below")), Integer.parseInt(p.getProperty(k + "floor")), Boolean.parseBoolean(p.getProperty(k + "label")))); }
        return notes;
    }
}
