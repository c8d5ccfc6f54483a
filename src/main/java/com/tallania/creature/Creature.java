package com.tallania.creature;

/** A live creature: farm animals, hostiles and summoned bosses. */
public final class Creature
{
    /** Full health, walking speed in px/s and base damage of a strike. */
    public enum Kind
    {
        PIG(10, 45, 0), CHICKEN(6, 55, 0), ZOMBIE(20, 70, 3), KNIGHT(30, 85, 5),
        ASHLING(16, 100, 3), CINDERLING(24, 80, 4), GUARDIAN(150, 60, 8), CINDER_LORD(200, 70, 10);

        final int health, damage;
        final float speed;

        Kind(int health, float speed, int damage) { this.health = health; this.speed = speed; this.damage = damage; }
    }

    public final long id;
    public final Kind kind;
    public double x, y;
    public int health;
    /** Behaviour state; 2 is a strike in progress. */
    public int state;
    public boolean burning;
    public int trust;
    /** Spawned by CreatureManager itself: only these despawn far from every player. */
    boolean wild;
    /** Kept by CreatureManager: heading, time left of the current wander or flight, strike cooldown and wind-up, burn and death clocks. */
    double dx, dy;
    float timer, cooldown, windup, burn, dead;

    public Creature(long id, Kind kind, double x, double y, int health)
    {
        this.id = id;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.health = health;
    }

    public boolean peaceful() { return kind == Kind.PIG || kind == Kind.CHICKEN; }

    public boolean boss() { return kind == Kind.GUARDIAN || kind == Kind.CINDER_LORD; }
}
