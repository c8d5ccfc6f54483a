package com.tallania.animal;

import com.badlogic.gdx.utils.Array;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;
import com.tallania.world.ChunkManager;
import com.tallania.world.Drops;
import com.tallania.world.TerrainCollision;

import java.util.ArrayList;
import java.util.Collection;

/** STUB */
public final class AnimalManager
{
    public AnimalManager(WorldStore store, String world, Drops drops) {}
    public Iterable<Array<Sheep>> herds() { return new ArrayList<>(); }
    public void saveAll() {}
    public Sheep summon(double x, double y, ChunkManager chunks, TerrainCollision collision) { throw new UnsupportedOperationException(); }
    public void update(float delta, Collection<Player> players, ChunkManager chunks, TerrainCollision collision) {}
}
