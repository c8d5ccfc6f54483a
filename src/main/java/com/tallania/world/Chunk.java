/*
 * A 32x32-tile block of generated world data, held as parallel per-tile arrays plus a list of
 * decorations.
 */
package com.tallania.world;

import com.badlogic.gdx.utils.Array;

public final class Chunk
{
    public final int x, y;
    /**
     * Tiles are row-major, with index y * 32 + x, as ChunkManager reads them.
     */
    public final byte[] tiles = new byte[32 * 32];
    public final byte[] shore = new byte[tiles.length], biomes = new byte[tiles.length];
    public final byte[] landforms = new byte[tiles.length];
    public final byte[] plateaus = new byte[tiles.length];
    public final float[] landformBlend = new float[tiles.length];
    public final boolean[] cliffs = new boolean[tiles.length];
    /**
     * Holds Biome.COUNT floats for each tile.
     */
    public final float[] paletteWeights = new float[tiles.length * Biome.COUNT];
    public final byte[] decorationIds = new byte[tiles.length];
    public final Array<Decoration> decorations = new Array<>();

    public Chunk(int x, int y) { this.x = x; this.y = y; }
}
