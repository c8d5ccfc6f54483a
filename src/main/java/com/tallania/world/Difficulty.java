/*
 * Maps each difficulty to a damage multiplier, speed factor and spawn interval. PEACEFUL sets all
 * three to zero.
 */
package com.tallania.world;

import java.util.Locale;

public enum Difficulty {
    PEACEFUL(0, 0, 0), EASY(.65f, .85f, 24), NORMAL(1, 1, 12), HARD(1.5f, 1.15f, 7);

    public final float damage, speed, spawnInterval;

    Difficulty(float damage, float speed, float spawnInterval) {
        this.damage = damage;
        this.speed = speed;
        this.spawnInterval = spawnInterval;
    }

    public String label() {
        return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
    }

    public static Difficulty parse(String value) {
        try {
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException("Choose peaceful, easy, normal or hard.");
        }
    }

    public int damage(int base) {
        // Scaled damage is rounded, with a floor of 1; for example EASY with base 10 gives
        // round(6.5) = 7.
        return damage == 0 ? 0 : Math.max(1, Math.round(base * damage));
    }
}
