/*
 * Produces smooth, repeatable noise from a seed. Each integer lattice point gets a hashed
 * pseudo-random value, and a sample blends the four corners around the point using a quintic fade
 * and bilinear interpolation.
 */
package com.tallania.world;

/**
 * Deterministic two-dimensional value noise.
 */
public final class CoherentNoise {
    private final long seed;

    public CoherentNoise(long seed) {
        this.seed = seed;
    }

    /** @return a smooth sample in the interval [-1, 1]. */
    public double sample(double x, double y) {
        long x0 = (long) Math.floor(x), y0 = (long) Math.floor(y);
        double tx = smooth(x - x0), ty = smooth(y - y0);
        double top = lerp(value(x0, y0), value(x0 + 1, y0), tx);
        double bottom = lerp(value(x0, y0 + 1), value(x0 + 1, y0 + 1), tx);
        return lerp(top, bottom, ty);
    }

    private double value(long x, long y) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * -3335678366873096957L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // Keeps the top 53 bits and scales them to [0, 1), then maps that to [-1, 1).
        return ((h >>> 11) * (1.0 / (1L << 53))) * 2.0 - 1.0;
    }

    private static double smooth(double t) {
        // Fade curve 6t^5 - 15t^4 + 10t^3, flat at both ends; t = 0.5 gives 0.5.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
