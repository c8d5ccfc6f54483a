/*
 * Tracks a 0-1 carry lift that ramps linearly, up over 0.24 s or down over 0.18 s, and exposes it
 * eased for drawing.
 */
package com.tallania.player;

/** Smoothed lift pose that rises while carrying and falls when released. */
public final class CarryPose {
    private float lift;

    public void update(float elapsedSeconds, boolean carrying) {
        float duration = carrying ? 0.24f : 0.18f;
        float direction = carrying ? 1f : -1f;
        lift = Math.max(0f, Math.min(1f, lift + direction * elapsedSeconds / duration));
    }

    public float lift() {
        // Smoothstep easing: raw 0.25 gives 0.15625 and raw 0.5 gives 0.5.
        return lift * lift * (3f - 2f * lift);
    }

    public boolean visible() {
        return lift > 0f;
    }

    public float offset() {
        // Offset is -34 when fully lowered and 0 at full lift.
        return -34f * (1f - lift());
    }
}
