/*
 * Five ground biomes; COUNT sizes Chunk's per-tile palette weights.
 */
package com.tallania.world;

public enum Biome
{
    MEADOW,
    BIRCH_GROVE,
    WOODLAND,
    DRY_GRASSLAND,
    WETLAND;

    public static final int COUNT = values().length;
}
