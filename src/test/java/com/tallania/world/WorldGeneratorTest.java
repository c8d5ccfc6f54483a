/*
 * Checks that WorldGenerator output repeats for equal arguments, and that each Chunk agrees with
 * the generator's per-tile terrain, decoration and cliff queries. Further tests cover cave
 * storeys, adventure sites, and TerrainCollision against player builds and village houses. The
 * last test covers the daily rotating trades of Villagers, where a trade either completes in full
 * or leaves the bag as it was.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.CreatureManager;
import com.tallania.item.ItemCatalog;
import com.tallania.player.PlayerState;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WorldGeneratorTest
{
    @Test void sameSeedGivesSameChunksThatAgreeWithTheTileQueries()
    {
        // Two generators with equal arguments must build identical chunk data; chunk (-1, 0) sits
        // at negative x to exercise negative coordinates.
        Chunk a = new WorldGenerator(4, 1, 0, false).generate(-1, 0), b = new WorldGenerator(4, 1, 0, false).generate(-1, 0);
        assertArrayEquals(a.tiles, b.tiles); assertArrayEquals(a.shore, b.shore); assertArrayEquals(a.biomes, b.biomes);
        assertArrayEquals(a.landforms, b.landforms); assertArrayEquals(a.plateaus, b.plateaus); assertArrayEquals(a.cliffs, b.cliffs);
        assertArrayEquals(a.landformBlend, b.landformBlend); assertArrayEquals(a.paletteWeights, b.paletteWeights);
        assertArrayEquals(a.decorationIds, b.decorationIds); assertEquals(a.decorations, b.decorations);
        // Changing only the first argument changes the decoration layout.
        assertFalse(Arrays.equals(a.decorationIds, new WorldGenerator(5, 1, 0, false).generate(-1, 0).decorationIds));
        WorldGenerator g = new WorldGenerator(4, 1, 0, false);
        int water = 0;
        // Walks a 4 by 4 block of 32 by 32 chunks around the origin; tile i is at local column i %
        // 32 and row i / 32, so in chunk (-1, 0) i = 33 is world tile (-31, 1).
        for (int cy = -2; cy < 2; cy++) for (int cx = -2; cx < 2; cx++)
        {
            Chunk c = g.generate(cx, cy);
            int d = 0;
            for (int i = 0; i < 1024; i++)
            {
                int x = cx * 32 + i % 32, y = cy * 32 + i / 32;
                assertEquals(g.terrain(x, y), c.tiles[i]);
                assertEquals(g.decoration(x, y), c.decorationIds[i]);
                assertEquals(g.cliff(x, y), c.cliffs[i]);
                // Any cliff tile must have terrain 1.
                if (c.cliffs[i]) assertEquals(1, c.tiles[i]);
                float sum = 0;
                // Each tile's palette weights across all biomes must sum to 1 within 1e-4.
                for (int k = 0; k < Biome.COUNT; k++) sum += c.paletteWeights[i * Biome.COUNT + k];
                assertEquals(1, sum, 1e-4);
                // The chunk lists decorations in tile order, one for each nonzero id, at the tile
                // centre in world units, with the id minus one indexing DecorationType.ALL; only
                // the phase is taken from the chunk itself.
                if (c.decorationIds[i] != 0) assertEquals(new Decoration(DecorationType.ALL[c.decorationIds[i] - 1], (x + .5) * 64, (y + .5) * 64, c.decorations.get(d).phase()), c.decorations.get(d++));
                // With tiles of 0 or 1, this counts the terrain-0 tiles that the message calls a
                // lake.
                water += 1 - c.tiles[i];
            }
            assertEquals(d, c.decorations.size);
        }
        assertTrue(water > 0, "a lake to fish in near the spawn");
        TerrainCollision collision = new TerrainCollision(new ChunkManager(g), new WorldChanges());
        // Every tile centre within three tiles of the origin must be a valid spawn point.
        for (int y = -3; y <= 3; y++) for (int x = -3; x <= 3; x++) assertTrue(collision.canSpawn((x + .5) * 64, (y + .5) * 64));
    }

    @Test void caveStoreysAreRockAndOtherStoreysPlainFloor()
    {
        WorldGenerator cave = new WorldGenerator(4, 1, -3, false);
        assertTrue(cave.caves());
        int rock = 0;
        // With these arguments the generator reports caves, and more than 700 of the 1024 tiles in
        // chunk (0, 0) carry a decoration id at or above ROCK_1.
        for (byte id : cave.generate(0, 0).decorationIds) if (id >= DecorationType.ROCK_1.id()) rock++;
        assertTrue(rock > 700, rock + " rock tiles of 1024");
        // Changing the third argument to -1 or 2, or the second to 0, turns caves off and yields
        // an all-1 chunk with no decorations.
        for (WorldGenerator g : List.of(new WorldGenerator(4, 1, -1, false), new WorldGenerator(4, 0, -3, false), new WorldGenerator(4, 1, 2, false)))
        {
            assertFalse(g.caves());
            Chunk c = g.generate(0, 0);
            for (byte t : c.tiles) assertEquals(1, t);
            assertEquals(0, c.decorations.size);
        }
    }

    @Test void sitesOnTheSurfaceAndStrongholdsInTheRealm()
    {
        WorldGenerator g = new WorldGenerator(4, 1, 0, false);
        // The site nearest the origin lies on terrain 1 and matches the site found through its
        // region; with the last argument true, the nearest site is a stronghold.
        AdventureSites.Site site = AdventureSites.nearest(g, 0, 0, null);
        assertEquals(1, g.terrain(site.x(), site.y()));
        assertEquals(site, g.site(site.regionX(), site.regionY()));
        assertEquals(AdventureSites.Kind.STRONGHOLD, AdventureSites.nearest(new WorldGenerator(4, 1, 0, true), 0, 0, null).kind());
    }

    @Test void solidBuildsBlockTheirWholeFootprintButATowerOnlyItsAnchor()
    {
        WorldChanges changes = new WorldChanges();
        TerrainCollision collision = new TerrainCollision(new ChunkManager(new WorldGenerator(4, 1, 0, false)), changes);
        changes.put(new WorldEdit(-3, -1, BuildType.RIFT_GATE.ordinal(), 0, false));
        changes.put(new WorldEdit(-3, 3, BuildType.TOWER.ordinal(), 0, false));
        // Tile (-2, -3) lies inside the rift gate's footprint from (-3, -1), so it blocks
        // movement.
        assertFalse(collision.canStand(-1.5 * 64, -2.5 * 64));
        assertFalse(collision.canStand(-2.5 * 64, 3.5 * 64));
        // The tower blocks its anchor tile (-3, 3), but tile (-1, 2), also inside its footprint,
        // stays walkable.
        assertTrue(collision.canStand(-.5 * 64, 2.5 * 64));
        // Putting the gate again with its last flag true makes the same tile walkable.
        changes.put(new WorldEdit(-3, -1, BuildType.RIFT_GATE.ordinal(), 0, true));
        assertTrue(collision.canStand(-1.5 * 64, -2.5 * 64));
    }

    @Test void villageHousesBlockWalkingAndResidentsStandOutside()
    {
        WorldGenerator g = new WorldGenerator(4, 0, 0, false);
        TerrainCollision collision = new TerrainCollision(new ChunkManager(g), new WorldChanges());
        List<Villagers.House> houses = g.villages().houses(-300, -300, 300, 300);
        assertFalse(houses.isEmpty());
        for (Villagers.House h : houses)
        {
            // The tile east of each house anchor is blocked, and no house sits within 12 tiles of
            // the origin.
            assertFalse(collision.canStand((h.x() + 1) * 64.0, h.y() * 64.0));
            assertTrue(Math.hypot(h.x(), h.y()) > 12);
        }
        Villagers.Resident r = g.villages().residents(-300, -300, 300, 300).get(0);
        assertTrue(collision.canStand(r.x(), r.y()));
        // near() finds a resident 40 units away, but finds none at the origin.
        assertEquals(r, g.villages().near(r.x() + 40, r.y()));
        assertNull(g.villages().near(0, 0));
    }

    @Test void tradesRotateDailyAndAreAllOrNothing()
    {
        List<Villagers.Offer> today = Villagers.visibleOffers(Villagers.Role.FARMER, 10);
        // Four offers show per role and day, and the list at DAY + 10 differs from the one at 10.
        assertEquals(4, today.size());
        assertNotEquals(today, Villagers.visibleOffers(Villagers.Role.FARMER, CreatureManager.DAY + 10));
        // offerId turns a role, a time and slot 0 into an id, and offer() resolves that id back to
        // the bread trade.
        int bread = Villagers.offerId(Villagers.Role.FARMER, 10, 0);
        assertEquals("3 wheat -> 1 bread", Villagers.offer(bread).label());
        PlayerState s = new PlayerState();
        assertEquals("Bring 3 wheat.", assertThrows(IllegalArgumentException.class, () -> Villagers.trade(s, bread)).getMessage());
        s.give("wheat", 5);
        assertTrue(Villagers.trade(s, bread).startsWith("Traded"));
        assertEquals(2, s.count("wheat")); assertEquals(1, s.count("bread"));
        PlayerState full = new PlayerState();
        // Three wheat plus 2240 stone leave no room for bread, so the trade fails and the wheat
        // count stays at 3.
        full.give("wheat", 3); full.give("stone", 64 * 35);
        assertEquals("Make room in your bag first.", assertThrows(IllegalArgumentException.class, () -> Villagers.trade(full, bread)).getMessage());
        assertEquals(3, full.count("wheat"));
        assertThrows(IllegalArgumentException.class, () -> Villagers.offer(-1));
        // Every offer for every role across four days must name items that ItemCatalog.find
        // accepts, since a rejected id would throw here.
        for (Villagers.Role role : Villagers.Role.values()) for (int day = 0; day < 4; day++)
            for (Villagers.Offer o : Villagers.visibleOffers(role, day * CreatureManager.DAY)) { ItemCatalog.find(o.pay()); ItemCatalog.find(o.item()); }
    }
}
