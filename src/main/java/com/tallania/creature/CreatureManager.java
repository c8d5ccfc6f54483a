package com.tallania.creature;

import com.tallania.player.Player;
import com.tallania.world.ChunkManager;
import com.tallania.world.Difficulty;
import com.tallania.world.Drops;
import com.tallania.world.FireSystem;
import com.tallania.world.TerrainCollision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** STUB */
public final class CreatureManager
{
    public record Feedback(double x, double y, String text, float age) {}
    public CreatureManager(Difficulty difficulty, Drops drops) {}
    public List<Creature> all() { return new ArrayList<>(); }
    public String feed(Player player, TerrainCollision collision) { throw new UnsupportedOperationException(); }
    public Creature summon(Creature.Kind kind, double x, double y, ChunkManager chunks, TerrainCollision collision) { throw new UnsupportedOperationException(); }
    public void damage(Player owner, Creature creature, int amount, double dx, double dy, TerrainCollision collision) { throw new UnsupportedOperationException(); }
    public void feedback(double x, double y, String text) {}
    public List<Feedback> feedbacks() { return new ArrayList<>(); }
    public static boolean night(double time) { return false; }
    public void update(float delta, double time, Collection<Player> players, ChunkManager chunks, TerrainCollision collision, FireSystem fires) {}
}
