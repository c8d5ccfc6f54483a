/*
 * Pure functions of seconds since death that shape the player's death: a stepped tilt, a settle
 * fraction and a fade.
 */
package com.tallania.render;

/** The player's impact tilt, settle and final 0.32-second fade. */
public final class DeathAnimation {
    public static final float DURATION = 1.1f;

    public static float tilt(float age) {
        if (age < 0.09f) return 0;
        if (age < 0.17f) return 15;
        if (age < 0.25f) return 40;
        if (age < 0.34f) return 65;
        return 90;
    }

    public static float alpha(float age) {
        // Stays fully opaque until 0.32 s before DURATION, then falls linearly to 0 at 1.1 s; age
        // 0.94 gives 0.5.
        return Math.max(0, Math.min(1, (DURATION - age) / 0.32f));
    }

    public static float settle(float age) {
        return Math.min(1, Math.max(0, age / 0.34f));
    }

    private DeathAnimation() {}
}
