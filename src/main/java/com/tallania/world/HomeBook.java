/*
 * Stores one home bed position per UUID string id, at most 512, saved as a single "homes" property
 * set. A home stays valid only while a BED edit sits on its tile in the object layer; validate
 * drops stale homes for one storey, and landing finds a standable spot beside a valid bed.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.save.WorldStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class HomeBook {
    public record Point(int x, int y, int storey) {
        /**
         * The two-argument form puts the home on storey 0, as version 1 saves do.
         */
        public Point(int x, int y) { this(x, y, 0); }
        public Point {
            if (storey < -8 || storey > 8) throw new IllegalArgumentException("Invalid home floor");
            if (Math.abs((long)x) > 2_000_000_000L || Math.abs((long)y) > 2_000_000_000L) throw new IllegalArgumentException("Invalid home coordinates");
        }
    }
    private final Map<String, Point> homes = new HashMap<>();
    public Point get(String id) { return homes.get(id); }
    public void set(String id, Point point) {
        // UUID.fromString throws on a malformed id before anything changes; a null point deletes
        // the home.
        UUID.fromString(id); if (point == null) { homes.remove(id); return; }
        // Replacing an existing id is still allowed at the 512 limit.
        if (!homes.containsKey(id) && homes.size() >= 512) throw new IllegalStateException("Too many home records");
        homes.put(id, point);
    }
    public boolean validate(WorldChanges changes) { return validate(changes, 0); }
    public boolean validate(WorldChanges changes, int storey) {
        // Returns true if any home was removed; homes on other storeys are untouched.
        return homes.values().removeIf(p -> p.storey == storey && !bedExists(p, changes));
    }
    public static boolean bedExists(Point point, WorldChanges changes) {
        var placed = changes.at(point.x, point.y, Layer.OBJECT);
        return placed != null && placed.kind() == BuildType.BED;
    }
    /**
     * Checks square rings of radius 1, 2 then 3 (8, 16 and 24 tiles, never the bed tile) row by
     * row, returning the first tile centre canStand accepts, or null.
     */
    public static double[] landing(Point point, WorldChanges changes, TerrainCollision collision) {
        if (point == null || !bedExists(point, changes)) return null;
        for (int radius = 1; radius <= 3; radius++) {
            for (int y = -radius; y <= radius; y++) for (int x = -radius; x <= radius; x++) {
                if (Math.max(Math.abs(x), Math.abs(y)) != radius) continue;
                double wx=(point.x+x+.5)*64, wy=(point.y+y+.5)*64;
                if (collision.canStand(wx, wy)) return new double[]{wx, wy};
            }
        }
        return null;
    }
    public void save(WorldStore store, String world) {
        var p = new Properties(); p.setProperty("version", "2"); homes.forEach((id, point) -> p.setProperty(id, point.x + "," + point.y + "," + point.storey));
        store.saveExtra(world, 0, 0, p, "homes");
    }
    public static HomeBook load(WorldStore store, String world) {
        var book = new HomeBook(); var p = store.extra(world, 0, 0, "homes");
        if (p.isEmpty()) return book;
        // 513 allows 512 homes plus the version key; version 1 values hold only x,y and load on
        // storey 0.
        if (!List.of("1","2").contains(p.getProperty("version")) || p.size() > 513) throw new IllegalStateException("Invalid home save");
        for (String id : p.stringPropertyNames()) {
            if (id.equals("version")) continue;
            // Limit -1 keeps trailing empty fields, so "3,4," gives three parts and fails in
            // parseInt instead of loading as two.
            String[] xy = p.getProperty(id).split(",", -1);
            if (xy.length != 2 && xy.length != 3) throw new IllegalStateException("Invalid home anchor");
            book.set(id, new Point(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]),
                xy.length == 3 ? Integer.parseInt(xy[2]) : 0));
        }
        return book;
    }
}
