/*
 * Keeps a map of generated chunks around a moving centre, keyed by packed chunk coordinates. It
 * answers decoration and terrain queries from loaded chunks, or from the generator when a chunk is
 * not loaded. Terrain is overridden by floor edits once changes() has supplied a WorldChanges.
 * update must be called repeatedly, because loading is rationed by a budget and continues on later
 * calls while pending is true.
 */
package com.tallania.world;

import com.badlogic.gdx.utils.LongMap;
import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;

public final class ChunkManager
{
    private final LongMap<Chunk> chunks = new LongMap<>();
    private final WorldGenerator generator;
    /**
     * Chunk coordinates from floorDiv by 32 can never reach MAX_VALUE, so the first update always
     * counts as a change.
     */
    private int centerX = Integer.MAX_VALUE;
    private int centerY;
    private int radiusX;
    private int radiusY;
    private boolean pending;
    private WorldChanges changes;

    public ChunkManager(WorldGenerator generator) { this.generator = generator; }

    /**
     * x goes in the high 32 bits and y in the low 32 bits. The mask stops a negative y from
     * sign-extending over x; for example, key(1, -1) is 0x00000001FFFFFFFF.
     */
    public static long key(int x, int y) { return ((long) x << 32) | (y & 0xffffffffL); }

    public Chunk get(int x, int y) { return chunks.get(key(x, y)); }

    public int count() { return chunks.size; }

    public Iterable<Chunk> loaded() { return chunks.values(); }

    /**
     * Before changes() is called, nothing counts as removed or edited.
     */
    public boolean removed(int x, int y) { return changes != null && changes.removed(x, y); }

    public boolean edited(int x, int y) { return changes != null && changes.covering(x, y) != null; }

    public WorldGenerator generator() { return generator; }

    public byte decoration(int x, int y)
    {
        // An unloaded chunk falls back to the generator's value for the same tile.
        Chunk c = get(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
        return c == null ? generator.decoration(x, y)
                : c.decorationIds[Math.floorMod(y, 32) * 32 + Math.floorMod(x, 32)];
    }

    /** On a centre or radius change, evicts chunks farther than the radius plus one in either axis; then loads missing chunks nearest first, up to the budget. */
    public void update(int tileX, int tileY, int rx, int ry, int budget)
    {
        int cx = Math.floorDiv(tileX, 32), cy = Math.floorDiv(tileY, 32);
        if (cx != centerX || cy != centerY || rx != radiusX || ry != radiusY)
        {
            centerX = cx; centerY = cy; radiusX = rx; radiusY = ry; pending = true;
            LongMap.Entries<Chunk> entries = chunks.entries();
            while (entries.hasNext())
            {
                Chunk c = entries.next().value;
                // Widening to long keeps the subtraction from overflowing when coordinates are
                // extreme.
                if (Math.abs((long) c.x - cx) > rx + 1 || Math.abs((long) c.y - cy) > ry + 1)
                    entries.remove();
            }
        }
        // pending stays true until every chunk in range exists, so later calls with the same
        // centre resume loading.
        if (!pending) return;
        int max = Math.max(rx, ry);
        // Rings grow outward, so nearer chunks load first when the budget runs out.
        for (int r=0; r<=max; r++) for (int y=-r; y<=r; y++) for (int x=-r; x<=r; x++)
        {
            if (Math.max(Math.abs(x), Math.abs(y)) != r || Math.abs(x) > rx || Math.abs(y) > ry
                    || get(cx+x, cy+y) != null) continue;
            chunks.put(key(cx+x, cy+y), generator.generate(cx+x, cy+y));
            // A budget of zero or less never reaches zero here, so everything missing loads in one
            // call.
            if (--budget == 0) return;
        }
        pending = false;
    }

    public void changes(WorldChanges value) { changes = value; }

    public byte terrain(int x, int y)
    {
        if (changes != null)
        {
            // Only floor-layer edits change terrain: CHANNEL reads as 0, and BRIDGE or EARTH read
            // as 1. Any other floor edit falls through to the generated terrain.
            WorldEdit e = changes.at(x, y, Layer.FLOOR);
            if (e != null)
            {
                if (e.kind() == BuildType.CHANNEL) return 0;
                if (e.kind() == BuildType.BRIDGE
                        || e.kind() == BuildType.EARTH) return 1;
            }
        }
        Chunk c = get(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
        return c == null ? generator.terrain(x, y)
                : c.tiles[Math.floorMod(y, 32) * 32 + Math.floorMod(x, 32)];
    }
}
