package com.tallania.world;

import java.util.HashMap;
import java.util.Map;

/**
 * Tiles of one storey, worked out from the seed alone: every value is a pure function of the seed,
 * the landscape profile (0 classic, 1 varied), the storey and the tile, so a chunk dropped from
 * memory comes back the same.
 */
public final class WorldGenerator
{
    private static final DecorationType[] ROCKS = {DecorationType.ROCK_1, DecorationType.ROCK_2, DecorationType.ROCK_3, DecorationType.ROCK_4};
    private static final DecorationType[] PINES = {DecorationType.PINE, DecorationType.TALL_PINE};
    private static final DecorationType[] BIRCHES = {DecorationType.BIRCH};
    private static final DecorationType[] BROADLEAF = {DecorationType.PINE, DecorationType.TALL_PINE, DecorationType.AUTUMN_TREE};
    private static final DecorationType[] LONE_TREES = {DecorationType.AUTUMN_TREE, DecorationType.BIRCH};
    private static final DecorationType[] BUSHES = {DecorationType.BUSH, DecorationType.SMALL_BUSH};
    private static final DecorationType[] SMALL_BUSHES = {DecorationType.SMALL_BUSH};
    private static final DecorationType[] REEDS = {DecorationType.REEDS, DecorationType.SMALL_REEDS};
    /** Where each biome sits on the moisture and forest noises; a tile takes the nearest. */
    private static final double[][] BIOMES = {{0, -.35}, {.3, .3}, {-.2, .4}, {-.45, -.2}, {.5, -.15}};

    private final long seed;
    private final int landscape, storey;
    private final boolean underground;
    private final CoherentNoise lakes, ripples, moisture, forest, relief, climate, steps, pockets;
    private final Villagers villages;
    private final Map<Long, AdventureSites.Site> sites = new HashMap<>();

    public WorldGenerator(long seed, int landscape, int storey, boolean underground)
    {
        // The realm is a world of its own, so none of its rolls repeat the surface's.
        this.seed = underground ? mix(seed ^ 0x5249465453L) : seed;
        this.landscape = landscape;
        this.storey = storey;
        this.underground = underground;
        lakes = noise(1); ripples = noise(2); moisture = noise(3); forest = noise(4);
        relief = noise(5); climate = noise(6); steps = noise(7);
        pockets = noise(100 + storey);
        villages = new Villagers(this);
    }

    private CoherentNoise noise(long salt) { return new CoherentNoise(mix(seed + salt * 0x9E3779B97F4A7C15L)); }

    private static long mix(long h)
    {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    public long hash(int x, int y, long salt) { return mix(seed ^ mix(x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ salt * 0x165667B19E3779F9L)); }

    public double random(int x, int y, long salt) { return (hash(x, y, salt) >>> 11) * (1.0 / (1L << 53)); }

    public int storey() { return storey; }
    public boolean underground() { return underground; }
    public int landscape() { return landscape; }
    public boolean caves() { return landscape == 1 && !underground && storey <= -2 && storey >= -8; }
    public Villagers villages() { return villages; }

    public AdventureSites.Site site(int rx, int ry)
    {
        long key = ChunkManager.key(rx, ry);
        if (!sites.containsKey(key)) sites.put(key, AdventureSites.candidate(this, rx, ry));
        return sites.get(key);
    }

    private boolean surface() { return storey == 0 && !underground; }

    /** The spawn square: a player starts near tile 0,0, so it is always dry, flat and clear. */
    private static boolean spawn(int x, int y, int reach) { return Math.abs(x) <= reach && Math.abs(y) <= reach; }

    private double lake(int x, int y) { return lakes.sample(x / 36.0, y / 36.0) * .75 + ripples.sample(x / 9.0, y / 9.0) * .25; }

    public byte terrain(int x, int y)
    {
        // Realm lava reads as water: nothing walks on it.
        if (underground) return (byte) (lakes.sample(x / 20.0, y / 20.0) > .45 ? 0 : 1);
        if (storey != 0) return 1;
        // Every lake tile counts as lakeshore, where no plateau rises, so cliffs never stand in water.
        return (byte) (!spawn(x, y, 8) && lake(x, y) < -.38 ? 0 : 1);
    }

    public Landform landform(int x, int y)
    {
        if (landscape != 1 || !surface()) return Landform.LOWLAND;
        if (lake(x, y) < -.32) return Landform.COAST;
        double r = relief.sample(x / 80.0, y / 80.0), c = climate.sample(x / 110.0, y / 110.0);
        return r > .3 ? Landform.HIGHLANDS : c > .3 ? Landform.FROSTLAND : c < -.3 ? Landform.BADLANDS : Landform.LOWLAND;
    }

    /** 0 at the border of the tile's landform, rising to 1 a little way inside it. */
    private float blend(int x, int y, Landform form)
    {
        if (landscape != 1 || !surface()) return 1;
        double r = relief.sample(x / 80.0, y / 80.0), c = climate.sample(x / 110.0, y / 110.0), margin = switch (form)
        {
            case COAST -> -.32 - lake(x, y);
            case HIGHLANDS -> r - .3;
            case FROSTLAND -> c - .3;
            case BADLANDS -> -.3 - c;
            case LOWLAND -> Math.min(Math.min(.3 - r, .3 - Math.abs(c)), lake(x, y) + .32);
        };
        return (float) Math.max(0, Math.min(1, margin * 10));
    }

    /** Raised ground of a varied world: 0 flat, 1 a plateau, 2 a higher step in the highlands. */
    private int plateau(int x, int y)
    {
        if (landscape != 1 || !surface() || spawn(x, y, 12)) return 0;
        Landform form = landform(x, y);
        if (form == Landform.LOWLAND || form == Landform.COAST) return 0;
        double s = steps.sample(x / 22.0, y / 22.0);
        return s > .5 && form == Landform.HIGHLANDS ? 2 : s > .2 ? 1 : 0;
    }

    /** A cliff is the plateau tile whose southern neighbour lies lower: the face seen from below. */
    public boolean cliff(int x, int y) { return plateau(x, y) > plateau(x, y - 1); }

    /** Fills the weights of the five biomes at offset o, summing to 1, and returns the strongest. */
    private int biome(int x, int y, float[] out, int o)
    {
        double m = moisture.sample(x / 48.0, y / 48.0), f = forest.sample(x / 40.0, y / 40.0), sum = 0;
        double[] w = new double[Biome.COUNT];
        int best = 0;
        for (int b = 0; b < Biome.COUNT; b++)
        {
            double d = Math.hypot(m - BIOMES[b][0], f - BIOMES[b][1]);
            w[b] = 1 / (d * d * d * d + 1e-4);
            sum += w[b];
            if (w[b] > w[best]) best = b;
        }
        for (int b = 0; b < Biome.COUNT; b++) out[o + b] = (float) (w[b] / sum);
        return best;
    }

    public byte decoration(int x, int y)
    {
        DecorationType type = decorationType(x, y);
        return type == null ? 0 : type.id();
    }

    private DecorationType decorationType(int x, int y)
    {
        double r = random(x, y, 40);
        long h = hash(x, y, 41) >>> 1;
        if (underground) return terrain(x, y) == 0 ? null : pick(r, h, .07, ROCKS, 0, null);
        // Cave storeys are solid rock, broken by open pockets.
        if (caves()) return pockets.sample(x / 7.0, y / 7.0) > .55 ? null : ROCKS[(int) (h % 4)];
        if (storey != 0 || spawn(x, y, 3) || terrain(x, y) == 0 || cliff(x, y) || villages.clearing(x, y)) return null;
        Landform form = landform(x, y);
        if (form != Landform.LOWLAND) return switch (form)
        {
            case HIGHLANDS -> pick(r, h, .08, PINES, .14, ROCKS);
            case FROSTLAND -> pick(r, h, .06, PINES, .09, ROCKS);
            case BADLANDS -> pick(r, h, .07, ROCKS, .09, SMALL_BUSHES);
            default -> pick(r, h, .1, REEDS, .12, BUSHES);
        };
        return switch (Biome.values()[biome(x, y, new float[Biome.COUNT], 0)])
        {
            case MEADOW -> pick(r, h, .03, LONE_TREES, .07, BUSHES);
            case BIRCH_GROVE -> pick(r, h, .14, BIRCHES, .18, BUSHES);
            case WOODLAND -> pick(r, h, .18, BROADLEAF, .22, BUSHES);
            case DRY_GRASSLAND -> pick(r, h, .04, SMALL_BUSHES, .07, ROCKS);
            case WETLAND -> pick(r, h, .04, BIRCHES, .14, REEDS);
        };
    }

    /** Below the first chance one of a, below the second one of b, otherwise nothing. */
    private static DecorationType pick(double r, long h, double first, DecorationType[] a, double second, DecorationType[] b)
    {
        return r < first ? a[(int) (h % a.length)] : r < second ? b[(int) (h % b.length)] : null;
    }

    public Chunk generate(int cx, int cy)
    {
        Chunk c = new Chunk(cx, cy);
        // Terrain with a one-tile border, for the shore masks.
        byte[] t = new byte[34 * 34];
        for (int y = 0; y < 34; y++) for (int x = 0; x < 34; x++) t[y * 34 + x] = terrain(cx * 32 + x - 1, cy * 32 + y - 1);
        for (int ly = 0; ly < 32; ly++) for (int lx = 0; lx < 32; lx++)
        {
            int x = cx * 32 + lx, y = cy * 32 + ly, i = ly * 32 + lx, b = (ly + 1) * 34 + lx + 1;
            c.tiles[i] = t[b];
            // Land neighbours as a mask: 1 north (+y), 2 east, 4 south, 8 west; 0 on water.
            if (t[b] != 0) c.shore[i] = (byte) (t[b + 34] | t[b + 1] << 1 | t[b - 34] << 2 | t[b - 1] << 3);
            Landform form = landform(x, y);
            c.landforms[i] = (byte) form.ordinal();
            c.landformBlend[i] = blend(x, y, form);
            c.plateaus[i] = (byte) plateau(x, y);
            c.cliffs[i] = cliff(x, y);
            c.biomes[i] = (byte) biome(x, y, c.paletteWeights, i * Biome.COUNT);
            DecorationType type = decorationType(x, y);
            if (type == null) continue;
            c.decorationIds[i] = type.id();
            c.decorations.add(new Decoration(type, (x + .5) * 64, (y + .5) * 64, (float) random(x, y, 42)));
        }
        return c;
    }
}
