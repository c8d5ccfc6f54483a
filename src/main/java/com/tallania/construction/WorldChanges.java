/*
 * Keeps placed pieces and harvest markers in one map per layer, keyed by anchor tile, and answers
 * which edit is anchored on or covers a tile. Each put, and each erase that actually removes
 * something, bumps a counter for the 32-tile chunk holding the anchor. save writes every edit as
 * one comma-separated line in a versioned Properties, and load replays those lines through put, so
 * loading also bumps revisions.
 */
package com.tallania.construction;

import com.tallania.save.WorldStore;
import com.tallania.world.ChunkManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Every edit of one storey, keyed by anchor tile and layer. A footprint runs width tiles toward +x
 * and height tiles toward -y from its anchor.
 */
public final class WorldChanges {
    /**
     * Indexed by Layer ordinal and filled by the constructor; LinkedHashMap keeps placement order,
     * which visible() and save follow layer by layer.
     */
    private final List<Map<Long, WorldEdit>> layers = new ArrayList<>();
    private final Map<Long, Integer> revisions = new HashMap<>();
    private static final int WIDEST = 5, TALLEST = 3;

    public WorldChanges() { for (Layer l : Layer.values()) layers.add(new LinkedHashMap<>()); }

    public WorldEdit at(int x, int y, Layer layer) { return layers.get(layer.ordinal()).get(ChunkManager.key(x, y)); }
    /** The edit anchored at the tile on any layer, lowest layer first. */
    public WorldEdit at(int x, int y) {
        for (Layer l : Layer.values()) { WorldEdit e = at(x, y, l); if (e != null) return e; }
        return null;
    }
    public WorldEdit covering(int x, int y, Layer layer) {
        // Only anchors up to WIDEST-1 tiles left and TALLEST-1 tiles up can cover a tile, so
        // larger footprints are not found from their far tiles.
        for (int ay = y; ay < y + TALLEST; ay++) for (int ax = x; ax > x - WIDEST; ax--) {
            WorldEdit e = at(ax, ay, layer);
            // Example: a 3-by-2 piece anchored at (10,5) covers x 10 to 12 and y 5 and 4; for tile
            // (12,4), 12 < 13 and 4 > 3 both hold. A harvest marker covers only its own tile.
            if (e != null && (e.type() < 0 ? ax == x && ay == y : x < ax + e.kind().width && y > ay - e.kind().height)) return e;
        }
        return null;
    }
    public WorldEdit covering(int x, int y) {
        for (Layer l : Layer.values()) { WorldEdit e = covering(x, y, l); if (e != null) return e; }
        return null;
    }
    /**
     * A harvested decoration is stored as a SCENERY edit with negative type.
     */
    public boolean removed(int x, int y) { WorldEdit e = at(x, y, Layer.SCENERY); return e != null && e.type() < 0; }
    /**
     * Replaces any edit already anchored on the same tile and layer.
     */
    public void put(WorldEdit e) { layers.get(e.layer().ordinal()).put(ChunkManager.key(e.x(), e.y()), e); touch(e); }
    public void putAll(Collection<WorldEdit> edits) { for (WorldEdit e : edits) put(e); }
    public void erase(WorldEdit e) { if (layers.get(e.layer().ordinal()).remove(ChunkManager.key(e.x(), e.y())) != null) touch(e); }
    public List<WorldEdit> visible() { ArrayList<WorldEdit> out = new ArrayList<>(); for (var l : layers) out.addAll(l.values()); return out; }
    /** How often the chunk's edits have changed. */
    public int revision(int cx, int cy) { return revisions.getOrDefault(ChunkManager.key(cx, cy), 0); }
    /**
     * floorDiv keeps negative tiles in the right chunk: tile -1 falls in chunk -1, not 0.
     */
    private void touch(WorldEdit e) { revisions.merge(ChunkManager.key(Math.floorDiv(e.x(), 32), Math.floorDiv(e.y(), 32)), 1, Integer::sum); }

    public void save(WorldStore store, String world) {
        var p = new Properties(); var all = visible(); p.setProperty("version", "1"); p.setProperty("count", "" + all.size());
        for (int i = 0; i < all.size(); i++) { var e = all.get(i);
            p.setProperty(i + "", e.x() + "," + e.y() + "," + (e.type() < 0 ? "harvested" : e.kind().key()) + "," + e.rotation() + "," + e.open()); }
        store.saveExtra(world, 0, 0, p, "edits");
    }
    public static WorldChanges load(WorldStore store, String world) {
        var changes = new WorldChanges(); var p = store.extra(world, 0, 0, "edits"); if (p.isEmpty()) return changes;
        if (!"1".equals(p.getProperty("version"))) throw new IllegalStateException("Unsupported edit save");
        int n = Integer.parseInt(p.getProperty("count"));
        // The -1 limit keeps trailing empty fields, so the count check below sees every field.
        for (int i = 0; i < n; i++) { String[] v = p.getProperty(i + "").split(",", -1);
            if (v.length != 5) throw new IllegalStateException("Invalid edit");
            changes.put(new WorldEdit(Integer.parseInt(v[0]), Integer.parseInt(v[1]), BuildType.id(v[2]), Integer.parseInt(v[3]), Boolean.parseBoolean(v[4]))); }
        return changes;
    }
}
