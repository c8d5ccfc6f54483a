/*
 * Creates the space for each storey, and for the realm, on its first request, each with its own
 * store key, chunk manager and game systems. All spaces share the world's id, seed, landscape,
 * difficulty and one travel journal taken from the outer instance. saveAll saves only the spaces
 * built so far, so a level that was never visited writes nothing.
 */
package com.tallania.world;

import com.tallania.animal.AnimalManager;
import com.tallania.construction.FurnitureManager;
import com.tallania.construction.WorldChanges;
import com.tallania.creature.CreatureManager;
import com.tallania.save.WorldStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One space per storey, -8 to 8, and one for the rift realm, each made on first use. Every space
 * saves its extras under a store key of its own, so storeys never overwrite each other.
 */
public final class StoreySystem
{
    public final class Space
    {
        private final int level;
        /**
         * Example for world "abc": level 0 is "abc", level 2 is "abc/storey2", level -3 is
         * "abc/storey-3", and the realm is "abc/realm". The surface therefore stores its extras
         * directly in the world folder.
         */
        private final String key;
        private final ChunkManager chunks;
        private final WorldChanges changes;
        private final TerrainCollision collision;
        /**
         * One drop list per space is shared by its creatures and animals, so it must exist before
         * they are built.
         */
        private final Drops drops = new Drops();
        private final CreatureManager creatures;
        private final AnimalManager animals;
        private final FurnitureManager furniture;
        private final FireSystem fires;
        private final SandboxSystem sandbox;
        private final AdventureSites sites;

        /**
         * Order matters: changes must exist before chunks are given them and before collision,
         * furniture and fires use them, and sites needs collision, furniture and creatures already
         * built.
         */
        private Space(int level, boolean realm)
        {
            this.level = level;
            key = realm ? world + "/realm" : level == 0 ? world : world + "/storey" + level;
            // The realm is built with level 0, and only the realm flag sets it apart from the
            // surface in the generator.
            chunks = new ChunkManager(new WorldGenerator(seed, landscape, level, realm));
            // Without a store, each space starts with fresh, empty changes.
            changes = store == null ? new WorldChanges() : WorldChanges.load(store, key);
            chunks.changes(changes);
            collision = new TerrainCollision(chunks, changes);
            creatures = new CreatureManager(difficulty, drops);
            if (store != null) creatures.load(store, key);
            animals = new AnimalManager(store, key, drops);
            furniture = new FurnitureManager(store, key, changes);
            fires = new FireSystem(store, key, changes, chunks);
            sandbox = new SandboxSystem(store, key, this);
            // Sites need a store, so a world with no store has none.
            sites = store == null ? null : new AdventureSites(store, key, chunks, changes, furniture, creatures, journal, collision);
        }

        public int level() { return level; }
        public ChunkManager chunks() { return chunks; }
        public WorldChanges changes() { return changes; }
        public TerrainCollision collision() { return collision; }
        public CreatureManager creatures() { return creatures; }
        public AnimalManager animals() { return animals; }
        public FurnitureManager furniture() { return furniture; }
        public FireSystem fires() { return fires; }
        public Drops drops() { return drops; }
        public SandboxSystem sandbox() { return sandbox; }
        /** Expedition sites, or null for a world with no store. */
        public AdventureSites sites() { return sites; }

        public void save()
        {
            // Without a store, everything stays in memory and nothing is written.
            if (store == null) return;
            changes.save(store, key);
            furniture.saveAll();
            fires.saveAll();
            sandbox.explosives.save();
            animals.saveAll();
            creatures.save(store, key);
        }
    }

    private final WorldStore store;
    private final String world;
    private final long seed;
    private final int landscape;
    private final Difficulty difficulty;
    private final TravelJournal journal;
    /**
     * Insertion order makes saveAll visit storeys in the order they were first used.
     */
    private final Map<Integer, Space> spaces = new LinkedHashMap<>();
    private Space realm;

    /** A null store, as on a joined game, keeps everything in memory. */
    public StoreySystem(WorldStore store, String world, long seed, int landscape, Difficulty difficulty)
    {
        this.store = store;
        this.world = world;
        this.seed = seed;
        this.landscape = landscape;
        this.difficulty = difficulty;
        // One journal serves every space and is created even when the store is null.
        journal = new TravelJournal(store, world);
    }

    public Space space(int level)
    {
        // The range check comes first, so an out-of-range level never creates a space.
        if (level < -8 || level > 8) throw new IllegalArgumentException("Floor limit is -8 to 8.");
        return spaces.computeIfAbsent(level, l -> new Space(l, false));
    }

    public Space realm() { if (realm == null) realm = new Space(0, true); return realm; }

    public void saveAll()
    {
        for (Space s : spaces.values()) s.save();
        // The realm is saved only if it was ever entered, after all the storeys.
        if (realm != null) realm.save();
    }
}
