package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;

/** Where a body may stand: not in water, solid scenery, solid builds or village houses. */
public final class TerrainCollision
{
    private final ChunkManager chunks;
    private final WorldChanges changes;

    public TerrainCollision(ChunkManager chunks, WorldChanges changes)
    {
        this.chunks = chunks;
        this.changes = changes;
    }

    /** The tile holding a world coordinate; floor keeps -1 in tile -1. */
    public static int tile(double v) { return (int) Math.floor(v / 64); }

    public boolean canStand(double x, double y) { return canStand(x, y, false); }

    public boolean canStand(double x, double y, boolean walkOnWater)
    {
        int tx = tile(x), ty = tile(y);
        // Upper storeys are open air: only a floor piece or stairs carry a body there.
        if (chunks.generator().storey() > 0 && changes.covering(tx, ty, Layer.FLOOR) == null
                && !stairs(changes.covering(tx, ty, Layer.STRUCTURE))) return false;
        if (!walkOnWater && chunks.terrain(tx, ty) == 0) return false;
        // Scenery roots within one tile can reach the point with their radius.
        for (int yy = ty - 1; yy <= ty + 1; yy++)
        for (int xx = tx - 1; xx <= tx + 1; xx++)
        {
            if (changes.removed(xx, yy)) continue;
            byte id = chunks.decoration(xx, yy);
            if (id > 0 && Math.hypot((xx + .5) * 64 - x, (yy + .5) * 64 - y) < DecorationType.ALL[id - 1].radius) return false;
        }
        // A solid build blocks its whole footprint; a tower only its anchor tile, so its archers see
        // out over the rest of it.
        for (Layer layer : new Layer[]{Layer.STRUCTURE, Layer.OBJECT})
        {
            WorldEdit e = changes.covering(tx, ty, layer);
            if (e != null && e.type() >= 0 && e.kind().solid() && !(e.open() && (e.kind().door() || e.kind() == BuildType.RIFT_GATE))
                    && (e.kind() != BuildType.TOWER || e.x() == tx && e.y() == ty)) return false;
        }
        return !chunks.generator().villages().blocked(x, y, changes);
    }

    private static boolean stairs(WorldEdit e) { return e != null && e.type() >= 0 && e.kind().stairs(); }

    /** Standing room with no structure or object on the tile. */
    public boolean canSpawn(double x, double y)
    {
        return canStand(x, y) && changes.covering(tile(x), tile(y), Layer.STRUCTURE) == null
                && changes.covering(tile(x), tile(y), Layer.OBJECT) == null;
    }
}
