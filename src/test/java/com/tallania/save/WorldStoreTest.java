/*
 * Exercises WorldStore and the world data saved through it. Each test gets a fresh temporary
 * directory as the store's home. The tests cover creating, listing, renaming and deleting worlds,
 * turning text into seeds, reloading chests, homes, map notes and tile edits, and finding
 * multi-tile footprints with WorldChanges.covering.
 */
package com.tallania.save;

import com.tallania.construction.BuildType;
import com.tallania.construction.FurnitureManager;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.world.Difficulty;
import com.tallania.world.HomeBook;
import com.tallania.world.MapNotes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class WorldStoreTest {
    /**
     * JUnit injects a new empty directory before each test, so worlds made in one test never show
     * up in another.
     */
    @TempDir Path home;

    @Test void worldsPageCreatesListsRenamesAndDeletes() throws Exception {
        var store = new WorldStore(home);
        var a = store.create("My World", 42, Appearance.RED, GameMode.SURVIVAL, Difficulty.HARD);
        // This world has the same name and a text seed, yet it must still get its own id.
        var b = store.create("My World", WorldStore.seed("river"), Appearance.BLUE, GameMode.CREATIVE, Difficulty.NORMAL);
        assertNotEquals(a.id(), b.id());
        store.rename(b, "Another");
        assertEquals(List.of("Another", "My World"), store.list().stream().map(WorldInfo::name).toList());
        // Given the order asserted above, index 1 is world a, and its settings must survive a
        // reread; landscape 1 is set by the store, since create takes no landscape argument.
        var loaded = store.list().get(1);
        assertEquals(42, loaded.seed()); assertEquals(GameMode.SURVIVAL, loaded.mode()); assertEquals(Difficulty.HARD, loaded.difficulty()); assertEquals(1, loaded.landscape());
        store.delete(a);
        assertEquals(List.of("Another"), store.list().stream().map(WorldInfo::name).toList());
        // A blank name is rejected rather than stored as empty text.
        assertThrows(IllegalArgumentException.class, () -> store.create("  ", 1, Appearance.BLUE, GameMode.CREATIVE, Difficulty.EASY));
        // A world folder with no readable data is left out of list() and reported through error(),
        // so the remaining worlds still load.
        Files.createDirectories(home.resolve("worlds/broken"));
        assertEquals(1, store.list().size());
        assertEquals("Could not read world broken.", store.error());
    }

    @Test void seedText() {
        // Numeric text is trimmed and used as the seed itself, while other text still yields a
        // seed, with river and lake giving different ones.
        assertEquals(123, WorldStore.seed(" 123 "));
        assertNotEquals(WorldStore.seed("river"), WorldStore.seed("lake"));
    }

    @Test void chestHomeNoteAndEditsSurviveReload() {
        var store = new WorldStore(home);
        var changes = new WorldChanges();
        changes.put(new WorldEdit(3, 4, BuildType.CHEST.ordinal(), 0, false));
        changes.put(new WorldEdit(5, 4, BuildType.BED.ordinal(), 0, false));
        // A kind of -1 records a removed tile, which removed() still reports after the reload.
        changes.put(new WorldEdit(9, 9, -1, 0, false));
        var furniture = new FurnitureManager(store, "w", changes);
        // With 64 units per tile, this places the player at the centre of tile (3, 3), beside the
        // chest at (3, 4).
        var player = new Player(3.5 * 64, 3.5 * 64);
        player.state().give("coal", 5);
        // Moves coal from the player into the chest at (3, 4), so a FurnitureManager built on the
        // reloaded edits must find coal in the chest's first storage slot.
        furniture.transfer(player, 3, 4, 9, FurnitureManager.AUTO, 0);
        var homes = new HomeBook(); String id = UUID.randomUUID().toString();
        homes.set(id, new HomeBook.Point(5, 4));
        var notes = new MapNotes(); notes.put(new MapNotes.Entry("Camp", 10, 20, false, 0, false));
        // Edits, homes and notes are each written separately under world id w, and each load below
        // reads them back from the same store.
        changes.save(store, "w"); homes.save(store, "w"); notes.save(store, "w");

        var reloaded = WorldChanges.load(store, "w");
        assertTrue(reloaded.removed(9, 9));
        assertEquals(BuildType.BED, reloaded.at(5, 4, Layer.OBJECT).kind());
        assertEquals("coal", new FurnitureManager(store, "w", reloaded).at(3, 4).storage().get(0).item());
        // The saved home still points at the bed at (5, 4), so bedExists holds against the
        // reloaded edits.
        assertTrue(HomeBook.bedExists(HomeBook.load(store, "w").get(id), reloaded));
        assertEquals("Camp", MapNotes.load(store, "w").all().get(0).name());
    }

    @Test void footprintsCoverTowardEastAndSouth() {
        var changes = new WorldChanges();
        var tower = new WorldEdit(10, 10, BuildType.TOWER.ordinal(), 0, false);
        changes.put(tower);
        // A tower anchored at (10, 10) covers (14, 8), while (15, 10), (10, 11) and (10, 7) fall
        // outside, which marks the edges of its footprint.
        assertEquals(tower, changes.covering(14, 8, Layer.OBJECT));
        assertNull(changes.covering(15, 10, Layer.OBJECT));
        assertNull(changes.covering(10, 11, Layer.OBJECT));
        assertNull(changes.covering(10, 7, Layer.OBJECT));
        changes.put(new WorldEdit(1, 1, -1, 0, false));
        assertTrue(changes.removed(1, 1));
        // A removed tile at (1, 1) does not count as scenery covering the neighbouring tile (1,
        // 0).
        assertNull(changes.covering(1, 0, Layer.SCENERY));
        changes.erase(tower);
        // Erasing the tower clears every tile of its footprint, not only the anchor.
        assertNull(changes.covering(12, 9, Layer.OBJECT));
    }
}
