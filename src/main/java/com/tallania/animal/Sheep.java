/*
 * Simulates one sheep as a small state machine: update moves it by timer, player distance and
 * trust, while feed, hit, carryAt and putDown force a state directly from gameplay events. A
 * per-sheep SplitMix64 generator, seeded in the constructor, picks durations, behaviours and
 * headings, so the same seed and call sequence replays the same path. snapshot captures every
 * field, including the generator state, and the Snapshot constructor restores them so a saved
 * sheep resumes where it was. frame maps the current state and facing to an animation frame.
 */
package com.tallania.animal;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tallania.assets.GameAssets;
import com.tallania.world.TerrainCollision;

/** A single sheep with its own trust, health, wandering and carrying state. */
public final class Sheep {

    /**
     * Health cap used by the constructor default, feed and Snapshot validation, and the health
     * given by the shortest Snapshot constructor.
     */
    private static final int MAX_HEALTH = 8;
    /**
     * A sheep with zero trust flees whenever the player is closer than this distance in world
     * units.
     */
    private static final double TRUST_RADIUS = 85;

    /** Behaviour state; also selects the animation drawn by {@link #frame(GameAssets)}. */
    public enum State { IDLE, GRAZING, WANDERING, FLEEING, CARRIED }

    private double x, y;
    /**
     * Unit heading used for wandering, fleeing and knockback; zero while carried or just put down.
     */
    private double dx, dy;
    private long randomState;
    private int health = MAX_HEALTH;
    private boolean left;
    /**
     * Seconds of hurt flash left; set to 0.18 by hit and counted down in update.
     */
    private float hurt;
    /**
     * Ranges from 0 to 3; only zero makes the sheep flee on approach.
     */
    private int trust;
    private State state = State.GRAZING;
    /**
     * Seconds left in the current state; when it runs out, update picks a new behaviour.
     */
    private float remaining;
    /**
     * Time into the current animation; after death it also measures how long the sheep has been
     * dead.
     */
    private float animationTime;

    /** Places one animal at its spawn point, which becomes its home; the seed drives its random choices. */
    public Sheep(double x, double y, long seed) {
        this.x = x;
        this.y = y;
        homeX = x;
        homeY = y;
        this.randomState = seed;
        // The first grazing spell lasts 1 to 5 seconds; these two draws also advance the
        // generator, which fixes every later random value.
        this.remaining = 1 + (float) random() * 4;
        // Starts each sheep up to 2 seconds into its animation, so sheep with different seeds are
        // out of step.
        this.animationTime = (float) (random() * 2);
    }

    /** Restores a sheep from a snapshot. */
    public Sheep(Snapshot state) {
        x = state.x();
        y = state.y();
        homeX = state.homeX();
        homeY = state.homeY();
        dx = state.dx();
        dy = state.dy();
        randomState = state.randomState();
        remaining = state.remaining();
        animationTime = state.animationTime();
        left = state.left();
        this.state = state.state();
        health = state.health();
        hurt = state.hurt();
        trust = state.trust();
    }

    public int trust() { return trust; }

    /** Feeding raises trust and health and makes the animal graze. */
    public void feed() {
        if (health <= 0) throw new IllegalArgumentException("Animal is not alive.");
        // Capped at 3, the top of the range Snapshot accepts.
        trust = Math.min(3, trust + 1);
        health = Math.min(MAX_HEALTH, health + 2);
        state = State.GRAZING;
        remaining = 3;
        animationTime = 0;
    }

    public int health() { return health; }
    public boolean left() { return left; }
    public float deathTime() { return health <= 0 ? animationTime : 0; }
    public boolean hurtVisible() { return hurt > 0; }

    /** Applies damage, starts fleeing and knocks the animal back away from the attacker where it can stand. */
    public void hit(int damage, double awayX, double awayY, TerrainCollision collision) {
        if (health <= 0) return;
        health = Math.max(0, health - damage);
        // Restarts the animation clock so deathTime counts from the killing blow.
        if (health == 0) animationTime = 0;
        hurt = 0.18f;
        state = State.FLEEING;
        // A four-second flee; update ignores temptation until 0.8 seconds or less of it remain.
        remaining = 4;
        double length = Math.hypot(awayX, awayY);
        // For a near-zero push vector the old heading is kept and there is no knockback, which
        // avoids dividing by zero.
        if (length > 0.001) {
            dx = awayX / length;
            dy = awayY / length;
            // Up to seven 4-unit hops, 28 units at most; each hop is taken only when its landing
            // point can be stood on.
            for (int i = 0; i < 7; i++) {
                if (collision.canStand(x + dx * 4, y + dy * 4)) {
                    x += dx * 4;
                    y += dy * 4;
                }
            }
        }
    }

    public double x() { return x; }
    public double y() { return y; }
    public State state() { return state; }

    /** Immutable copy of the sheep's state; rejects out-of-range trust, health or hurt values. */
    public record Snapshot(double x, double y, double homeX, double homeY, double dx, double dy,
                           long randomState, float remaining, float animationTime,
                           boolean left, State state, int health, float hurt, int trust) {
        public Snapshot {
            // Trust must be 0 to 3, health 0 to MAX_HEALTH, and hurt a finite value from 0 to 1.
            if (trust < 0 || trust > 3 || health < 0 || health > MAX_HEALTH
                    || !Float.isFinite(hurt) || hurt < 0 || hurt > 1) {
                throw new IllegalArgumentException("Invalid sheep health");
            }
        }
        /**
         * Trust defaults to 0.
         */
        public Snapshot(double x, double y, double homeX, double homeY, double dx, double dy,
                        long randomState, float remaining, float animationTime, boolean left,
                        State state, int health, float hurt) {
            this(x, y, homeX, homeY, dx, dy, randomState, remaining, animationTime, left,
                    state, health, hurt, 0);
        }
        /**
         * Health defaults to MAX_HEALTH; hurt and trust default to 0.
         */
        public Snapshot(double x, double y, double homeX, double homeY, double dx, double dy,
                        long randomState, float remaining, float animationTime, boolean left,
                        State state) {
            this(x, y, homeX, homeY, dx, dy, randomState, remaining, animationTime, left,
                    state, MAX_HEALTH, 0);
        }
    }
    private double homeX, homeY;
    public Snapshot snapshot() {
        return new Snapshot(x, y, homeX, homeY, dx, dy, randomState, remaining, animationTime,
                left, state, health, hurt, trust);
    }

    /** Holds the animal at the given position while it is being carried. */
    public void carryAt(double playerX, double playerY, boolean heroFacingLeft, float delta) {
        x = playerX;
        y = playerY;
        // Home follows the carrier, so once set down the sheep wanders and returns around the new
        // spot.
        homeX = playerX;
        homeY = playerY;
        left = heroFacingLeft;
        dx = dy = 0;
        state = State.CARRIED;
        remaining = 1.5f;
        // Wraps at 1000 seconds so a long carry cannot grow the clock without bound.
        animationTime = (animationTime + delta) % 1000f;
    }

    /** Sets the animal down at the given position, which becomes its new home. */
    public void putDown(double itemX, double itemY) {
        x = itemX;
        y = itemY;
        homeX = itemX;
        homeY = itemY;
        dx = dy = 0;
        state = State.IDLE;
        remaining = 1.5f;
        animationTime = 0;
    }

    /** Snapshot as if a carried animal had been put down where it is. */
    public Snapshot groundedSnapshot() {
        // Gives the same result as putDown at the current spot, but hurt is also cleared, and the
        // sheep itself is not changed.
        if (state != State.CARRIED) return snapshot();
        return new Snapshot(x, y, x, y, 0, 0, randomState, 1.5f, 0,
                left, State.IDLE, health, 0, trust);
    }

    // SplitMix64 step, mapped to a double in [0, 1).
    private double random() {
        // Every call advances randomState, so an extra or missing draw shifts all values drawn
        // after it.
        long z = randomState += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return ((z ^ (z >>> 31)) >>> 11) * (1.0 / 9007199254740992.0);
    }

    /**
     * Same as the full update with temptation off.
     */
    public void update(float delta, double playerX, double playerY, TerrainCollision collision) {
        update(delta, playerX, playerY, collision, false);
    }

    /** Advances behaviour: tempted animals follow the player, untrusting ones flee, others graze or wander. */
    public void update(float delta, double playerX, double playerY,
                       TerrainCollision collision, boolean holdTemptation) {
        // Hurt fades even while the sheep is dead or carried.
        hurt = Math.max(0, hurt - delta);
        if (health <= 0) {
            // Dead sheep only advance the clock that deathTime reports.
            animationTime += delta;
            return;
        }
        // While carried, carryAt sets position and facing instead.
        if (state == State.CARRIED) return;
        remaining -= delta;
        animationTime += delta;
        double awayX = x - playerX, awayY = y - playerY;
        double distance = Math.hypot(awayX, awayY);
        // Temptation overrides everything unless a flee from a hit still has more than 0.8 s left;
        // a trust flee sets only 0.7 s, so it never blocks temptation.
        if (holdTemptation && (state != State.FLEEING || !(remaining > 0.8f))) {
            // Home moves with the tempted sheep, so the 180-unit leash below does not pull it
            // back.
            homeX = x;
            homeY = y;
            // More than 70 units away it walks toward the player, otherwise it stands. For
            // example, a player 100 units to the east gives WANDERING with heading (1, 0).
            state = distance > 70 ? State.WANDERING : State.IDLE;
            remaining = 1;
            if (distance > 0.01) {
                dx = -awayX / distance;
                dy = -awayY / distance;
            }
        } else if (trust == 0 && distance < TRUST_RADIUS && distance > 0.01) {
            // The walk animation restarts only on entering the flee, not on every frame it is
            // renewed.
            if (state != State.FLEEING) animationTime = 0;
            state = State.FLEEING;
            // Renewed every frame while the player stays in range, so the flee ends 0.7 s after
            // the player leaves.
            remaining = 0.7f;
            dx = awayX / distance;
            dy = awayY / distance;
        } else if (remaining <= 0) {
            animationTime = 0;
            // The next behaviour lasts 2 to 6 seconds.
            remaining = 2 + (float) random() * 4;
            double choice = random();
            // About 50% grazing, 18% idle and 32% wandering.
            state = choice < 0.50 ? State.GRAZING : choice < 0.68 ? State.IDLE : State.WANDERING;
            double angle = random() * Math.PI * 2;
            dx = Math.cos(angle);
            dy = Math.sin(angle);
            // More than 180 units from home forces a walk straight back home; the distance here is
            // never zero, so the division is safe.
            if (Math.hypot(x - homeX, y - homeY) > 180) {
                double homeDistance = Math.hypot(homeX - x, homeY - y);
                dx = (homeX - x) / homeDistance;
                dy = (homeY - y) / homeDistance;
                state = State.WANDERING;
            }
        }
        // Grazing and idle sheep stay in place.
        if (state != State.WANDERING && state != State.FLEEING) return;
        // Facing changes only on clear horizontal motion, so mostly vertical moves keep the last
        // facing.
        if (Math.abs(dx) > 0.05) left = dx < 0;
        float speed = state == State.FLEEING ? 85 : 32;
        double distanceToMove = speed * delta;
        // The move is cut into pieces of at most 4 units. Fleeing at delta 0.1 covers 8.5 units,
        // in ceil(8.5 / 4) = 3 steps of about 2.83.
        int steps = Math.max(1, (int) Math.ceil(distanceToMove / 4));
        boolean moved = false;
        for (int i = 0; i < steps; i++) {
            double sx = dx * distanceToMove / steps, sy = dy * distanceToMove / steps;
            // Testing each axis separately lets the sheep slide along a wall instead of stopping
            // dead.
            if (collision.canStand(x + sx, y)) {
                x += sx;
                moved |= Math.abs(sx) > 0.00001;
            }
            if (collision.canStand(x, y + sy)) {
                y += sy;
                moved |= Math.abs(sy) > 0.00001;
            }
        }
        // When fully blocked the sheep stands for 0.3 s with a new random heading, then moves
        // again.
        if (!moved) {
            state = State.IDLE;
            remaining = 0.3f;
            double angle = random() * Math.PI * 2;
            dx = Math.cos(angle);
            dy = Math.sin(angle);
            animationTime = 0;
        }
    }

    public TextureRegion frame(GameAssets assets) {
        return switch (state) {
            // A carried sheep uses the idle animation; wandering and fleeing fall through to the
            // walk animation.
            case IDLE, CARRIED -> (left ? assets.sheepIdleLeft : assets.sheepIdleRight).getKeyFrame(animationTime, true);
            case GRAZING -> (left ? assets.sheepGrazeLeft : assets.sheepGrazeRight).getKeyFrame(animationTime, true);
            default -> (left ? assets.sheepWalkLeft : assets.sheepWalkRight).getKeyFrame(animationTime, true);
        };
    }
}
