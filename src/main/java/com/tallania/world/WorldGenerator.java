package com.tallania.world;

/** STUB */
public final class WorldGenerator
{
    public WorldGenerator(long seed, int landscape, int storey, boolean underground) {}
    public Chunk generate(int cx, int cy) { return new Chunk(cx, cy); }
    public byte terrain(int x, int y) { return 1; }
    public byte decoration(int x, int y) { return 0; }
    public double random(int x, int y, long salt) { return 0; }
    public long hash(int x, int y, long salt) { return 0; }
    public int storey() { return 0; }
    public boolean underground() { return false; }
    public boolean caves() { return false; }
    public int landscape() { return 1; }
    public Landform landform(int x, int y) { return Landform.LOWLAND; }
    public boolean cliff(int x, int y) { return false; }
    public Villagers villages() { return null; }
    public AdventureSites.Site site(int rx, int ry) { return null; }
}
