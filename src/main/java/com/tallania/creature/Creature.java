package com.tallania.creature;

/** A live creature: farm animals, hostiles and summoned bosses. */
public final class Creature
{
    public enum Kind { PIG, CHICKEN, ZOMBIE, KNIGHT, ASHLING, CINDERLING, GUARDIAN, CINDER_LORD }

    public final long id;
    public final Kind kind;
    public double x, y;
    public int health;
    /** Behaviour state; 2 is a strike in progress. */
    public int state;
    public boolean burning;
    public int trust;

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
