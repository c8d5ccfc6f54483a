/*
 * Tests creatures, sheep, drops, towers and camp rest on storey 0 of a generated world, usually
 * with no store and a chosen difficulty. open finds free ground by scanning, so the tests keep
 * working wherever the generator puts water, cliffs or trees. update runs one creature tick for a
 * single player. Tests pass a time of 400 where they expect hostile creatures to spawn and 0 where
 * they do not. Save tests use a temporary store and build the world a second time from it.
 */
package com.tallania.creature;

import com.badlogic.gdx.utils.Array;
import com.tallania.animal.Sheep;
import com.tallania.construction.BuildType;
import com.tallania.construction.WorldEdit;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;
import com.tallania.world.AdventureSites;
import com.tallania.world.Difficulty;
import com.tallania.world.StoreySystem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CreatureManagerTest
{
    private static StoreySystem.Space space(Difficulty d) { return new StoreySystem(null, "t", 7, 1, d).space(0); }

    /** The lower-left tile of a w x h block of free ground, whatever the generator makes. */
    private static int[] open(StoreySystem.Space s, int w, int h)
    {
        // Scans tiles 0 to 399 on both axes in steps of 3, bottom row first, and returns the first
        // corner whose w by h block passes canSpawn at every tile centre; open(s, 3, 1) checks x,
        // x+1 and x+2 in row y.
        for (int y = 0; y < 400; y += 3) for (int x = 0; x < 400; x += 3)
        {
            boolean free = true;
            // The free test in both loop conditions stops the check at the first blocked tile.
            for (int yy = y; yy < y + h && free; yy++) for (int xx = x; xx < x + w && free; xx++) free = s.collision().canSpawn((xx + .5) * 64, (yy + .5) * 64);
            if (free) return new int[]{x, y};
        }
        throw new AssertionError("no free ground");
    }

    private static Player survivor(double x, double y) { Player p = new Player(x, y); p.state().mode(GameMode.SURVIVAL); return p; }

    private static void update(StoreySystem.Space s, float delta, double time, Player p) { s.creatures().update(delta, time, List.of(p), s.chunks(), s.collision(), s.fires()); }

    @Test void suppliedTowerShootsHostileInRange()
    {
        StoreySystem.Space s = space(Difficulty.NORMAL);
        int[] t = open(s, 9, 5);
        // The tower stands three rows up inside the 9 by 5 block, so the player a tile above it
        // and the zombie half a tile below, 6 tiles east, are all on checked ground.
        int ax = t[0], ay = t[1] + 3;
        s.changes().put(new WorldEdit(ax, ay, BuildType.TOWER.ordinal(), 0, false));
        Player p = survivor((ax + 2.5) * 64, (ay + 1) * 64 + 8);
        p.state().give("arrow", 10);
        // Ten arrows are offered; the message says 8 were taken.
        assertTrue(s.sandbox().use(p, ax, ay, 0, l -> s).startsWith("Supplied 8 arrow."));
        Creature zombie = s.creatures().summon(Creature.Kind.ZOMBIE, (ax + 6.5) * 64, (ay - .5) * 64, s.chunks(), s.collision());
        s.chunks().update(ax, ay, 1, 1, 0);
        // The chunks around the tower are updated first; after one 2-second sandbox tick the
        // zombie is left with 15 health.
        s.sandbox().update(2, 1, List.of(p), false, (a, b) -> {});
        assertEquals(15, zombie.health);
    }

    @Test void idolSummonsOneBossThatWindsUpBeforeItStrikes()
    {
        StoreySystem.Space s = space(Difficulty.NORMAL);
        int[] t = open(s, 5, 3);
        Player p = new Player((t[0] + .5) * 64, (t[1] + 1.5) * 64);
        p.state().creativeItem(0, "guardian_idol");
        // The idol used at the block's fourth column summons a guardian as the only creature; a
        // second use while it is near is refused with IllegalArgumentException.
        s.sandbox().use(p, t[0] + 3, t[1] + 1, 0, l -> s);
        Creature boss = s.creatures().all().get(0);
        assertEquals(Creature.Kind.GUARDIAN, boss.kind);
        assertEquals("A summoned boss is already nearby.", assertThrows(IllegalArgumentException.class, () -> s.sandbox().use(p, t[0] + 3, t[1] + 1, 1, l -> s)).getMessage());
        p.state().mode(GameMode.SURVIVAL);
        p.teleport(boss.x - 30, boss.y);
        update(s, .1f, 0, p);
        // In survival, 30 px from the boss, a 0.1 s tick leaves it in state 2 with the player
        // still at 20; only the next 0.8 s lands the hit, leaving 12.
        assertEquals(2, boss.state);
        assertEquals(20, p.state().health());
        update(s, .8f, 0, p);
        assertEquals(12, p.state().health());
    }

    @Test void hostilesHurtSurvivalPlayersAndNeverSpawnOnPeaceful()
    {
        StoreySystem.Space s = space(Difficulty.NORMAL);
        int[] t = open(s, 3, 1);
        Player p = survivor((t[0] + 1.5) * 64, (t[1] + .5) * 64);
        // A zombie 20 px away takes 3 health in one 0.1 s tick, 20 to 17.
        s.creatures().summon(Creature.Kind.ZOMBIE, p.x() + 20, p.y(), s.chunks(), s.collision());
        update(s, .1f, 0, p);
        assertEquals(17, p.state().health());
        p.state().give("shield", 1);
        p.guard(true);
        // Guarding with a shield, fifteen more ticks, 1.5 s, cost only one more health.
        for (int i = 0; i < 15; i++) update(s, .1f, 0, p);
        assertEquals(16, p.state().health());
        for (Difficulty d : List.of(Difficulty.PEACEFUL, Difficulty.NORMAL))
        {
            StoreySystem.Space night = space(d);
            int[] n = open(night, 1, 1);
            Player q = survivor((n[0] + .5) * 64, (n[1] + .5) * 64);
            // Sixty 1-second ticks at time 400 must bring a hostile creature on normal and none on
            // peaceful.
            for (int i = 0; i < 60; i++) update(night, 1, 400, q);
            assertEquals(d == Difficulty.NORMAL, night.creatures().all().stream().anyMatch(c -> !c.peaceful()), d.label());
        }
    }

    @Test void siteGuardsStayUntilThePlayerArrivesWhileSpawnedCreaturesDespawn(@TempDir Path dir)
    {
        StoreySystem.Space s = new StoreySystem(new WorldStore(dir), "w", 7, 1, Difficulty.NORMAL).space(0);
        // Site nearest to 0,0 that is not a waystation; the player starts 6000 px east of it.
        AdventureSites.Site site = AdventureSites.nearest(s.chunks().generator(), 0, 0, null, 0, t -> t.kind() != AdventureSites.Kind.WAYSTATION);
        double sx = (site.x() + .5) * 64, sy = (site.y() + .5) * 64;
        Player p = new Player(sx + 6000, sy);
        // A full crowd kept far from the site leaves room for its guards, but not for more beside it.
        for (int i = 0; i < 48; i++) s.creatures().summon(Creature.Kind.PIG, sx + 12000, sy, s.chunks(), s.collision());
        assertThrows(IllegalArgumentException.class, () -> s.creatures().summon(Creature.Kind.PIG, sx + 12000, sy, s.chunks(), s.collision()));
        assertTrue(s.sites().generate(site, List.of(p)));
        List<Creature> guards = s.creatures().all().stream().filter(c -> c.kind != Creature.Kind.PIG).toList();
        assertFalse(guards.isEmpty());
        // A hundred 1-second ticks at time 400 spawn other creatures beside the guards and pigs.
        for (int i = 0; i < 100; i++) update(s, 1, 400, p);
        List<Creature> spawned = s.creatures().all().stream().filter(c -> c.kind != Creature.Kind.PIG && !guards.contains(c)).toList();
        assertFalse(spawned.isEmpty());
        // One point of damage makes a guard's saved health differ from a fresh one, so the reload
        // check covers health.
        s.creatures().damage(null, guards.get(0), 1, 0, 0, s.collision());
        s.save();
        // Made again from the store, the space has its guards with their kind, place and health, and no spawned creature.
        StoreySystem.Space again = new StoreySystem(new WorldStore(dir), "w", 7, 1, Difficulty.NORMAL).space(0);
        // Built again from the store, the space has exactly the guards, in the same order, and no
        // spawned creature.
        assertEquals(guards.stream().map(CreatureManagerTest::state).toList(), again.creatures().all().stream().filter(c -> c.kind != Creature.Kind.PIG).map(CreatureManagerTest::state).toList());
        p.teleport(sx, sy);
        // With the player at the site, one tick keeps every guard within 1800 px of it, removes
        // all spawned creatures and leaves the 48 pigs.
        update(s, .1f, 400, p);
        for (Creature g : guards) assertTrue(s.creatures().all().contains(g) && Math.hypot(g.x - sx, g.y - sy) < 1800);
        assertTrue(s.creatures().all().stream().noneMatch(spawned::contains));
        assertEquals(48, s.creatures().all().stream().filter(c -> c.kind == Creature.Kind.PIG).count());
    }

    /**
     * Reloaded creatures are new objects, so they are compared by kind, position and health.
     */
    private static String state(Creature c) { return c.kind + " " + c.x + " " + c.y + " " + c.health; }

    @Test void killedAnimalsDropMeatThatPlayersPickUp()
    {
        StoreySystem.Space s = space(Difficulty.NORMAL);
        int[] t = open(s, 2, 1);
        Creature pig = s.creatures().summon(Creature.Kind.PIG, (t[0] + .5) * 64, (t[1] + .5) * 64, s.chunks(), s.collision());
        // Ninety-nine damage kills the pig, which drops 2 meat.
        s.creatures().damage(null, pig, 99, 0, 0, s.collision());
        Player p = survivor(pig.x, pig.y);
        // With 35 stacks of stone and a 63-meat stack, only one meat is taken from the drop: 64 in
        // the bag, 1 left.
        p.state().give("stone", 64 * 35);
        p.state().give("meat", 63);
        s.drops().update(.1f, List.of(p));
        assertEquals(64, p.state().count("meat"));
        assertEquals(1, s.drops().all().get(0).count());
        // After 1.1 s the dead pig is gone from the creature list.
        update(s, 1.1f, 0, p);
        assertTrue(s.creatures().all().isEmpty());
        Sheep sheep = s.animals().summon(pig.x, pig.y, s.chunks(), s.collision());
        // A killed sheep drops 2 as the second drop, and 1.5 s later no herd is left.
        sheep.hit(99, 1, 0, s.collision());
        s.animals().update(.1f, List.of(p), s.chunks(), s.collision());
        assertEquals(2, s.drops().all().get(1).count());
        s.animals().update(1.5f, List.of(p), s.chunks(), s.collision());
        assertFalse(s.animals().herds().iterator().hasNext());
    }

    @Test void sheepSurviveSaveAndReload(@TempDir Path dir)
    {
        StoreySystem world = new StoreySystem(new WorldStore(dir), "w", 7, 1, Difficulty.NORMAL);
        StoreySystem.Space s = world.space(0);
        // Two sheep 40 px apart and one 3000 px away make two herds; one sheep is fed so its state
        // differs from the others.
        s.animals().summon(100, 200, s.chunks(), s.collision()).feed();
        s.animals().summon(140, 200, s.chunks(), s.collision());
        s.animals().summon(3000, 200, s.chunks(), s.collision());
        world.saveAll();
        // Herd by herd, the snapshots read back from the store equal those saved.
        assertEquals(snapshots(s), snapshots(new StoreySystem(new WorldStore(dir), "w", 7, 1, Difficulty.NORMAL).space(0)));
        assertEquals(2, snapshots(s).size());
    }

    private static List<List<Sheep.Snapshot>> snapshots(StoreySystem.Space s)
    {
        List<List<Sheep.Snapshot>> out = new ArrayList<>();
        for (Array<Sheep> herd : s.animals().herds()) { List<Sheep.Snapshot> h = new ArrayList<>(); for (Sheep a : herd) h.add(a.snapshot()); out.add(h); }
        return out;
    }

    @Test void dynamiteFellsTreesIntoWoodAndHurtsCreatures()
    {
        StoreySystem.Space s = space(Difficulty.PEACEFUL);
        int tx = 0, ty = 0;
        // Walks i across a 100-wide strip (tx = i % 100, ty = i / 100) to the first tile with a
        // decoration id from 1 to 4.
        for (int i = 1; i < 10000 && !(s.chunks().decoration(tx, ty) > 0 && s.chunks().decoration(tx, ty) <= 4); i++) { tx = i % 100; ty = i / 100; }
        // The zombie stands 0.7 tiles north of that tile and the player 3 tiles south, holding the
        // selected bomb.
        Creature zombie = s.creatures().summon(Creature.Kind.ZOMBIE, (tx + .5) * 64, (ty + 1.2) * 64, s.chunks(), s.collision());
        Player p = new Player((tx + .5) * 64, (ty - 2.5) * 64); p.state().give("mining_bomb", 1); p.state().select(0);
        s.sandbox().explosives.throwAt(p, (tx + .5) * 64, (ty + .5) * 64);
        // Forty ticks of 0.1 s, four seconds; the decoration is then removed, wood lies on the
        // ground and the zombie has lost health.
        for (int i = 0; i < 40; i++) s.sandbox().explosives.update(.1f, List.of(p));
        assertTrue(s.changes().removed(tx, ty));
        assertTrue(s.drops().all().stream().anyMatch(d -> d.item().equals("wood")));
        assertTrue(zombie.health < Creature.Kind.ZOMBIE.health);
    }

    @Test void campfireRestHealsOnlyWithNoHostileNear()
    {
        StoreySystem.Space s = space(Difficulty.NORMAL); int[] o = open(s, 3, 3);
        s.changes().put(new WorldEdit(o[0], o[1], BuildType.CAMPFIRE.ordinal(), 0, false));
        // The player stands one tile east of the campfire, in the same row, at health 10.
        Player p = survivor((o[0] + 1.5) * 64, (o[1] + .5) * 64); p.state().health(10);
        var comfort = new com.tallania.world.CampComfort();
        // A 6.5 s rest heals 1; with a zombie 200 px away the same rest heals nothing.
        comfort.update(6.5f, List.of(p), s.changes(), s.creatures().all(), Difficulty.NORMAL, false);
        assertEquals(11, p.state().health());
        s.creatures().summon(Creature.Kind.ZOMBIE, p.x() + 200, p.y(), s.chunks(), s.collision());
        comfort.update(6.5f, List.of(p), s.changes(), s.creatures().all(), Difficulty.NORMAL, false);
        assertEquals(11, p.state().health());
    }
}
