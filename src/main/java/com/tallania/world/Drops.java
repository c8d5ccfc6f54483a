package com.tallania.world;

import com.tallania.player.Player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** STUB: items lying on the ground. */
public final class Drops
{
    public record Drop(String item, int count, double x, double y, float age) {}
    public void add(String item, int count, double x, double y) { throw new UnsupportedOperationException(); }
    public void update(float delta, Collection<Player> players) {}
    public List<Drop> all() { return new ArrayList<>(); }
}
