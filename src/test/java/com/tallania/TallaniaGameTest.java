/*
 * Drives a whole TallaniaGame through its own input handlers on the headless backend, checking the
 * message line and the world state after each step. play creates a peaceful seed-4 world in a
 * fresh temporary store and loads it with the player named Tess; start opens a world in a new game
 * object on the same store, which is how tests check what a reload keeps. aim projects a world
 * point through the game camera into window pixels and moves the mouse there, storing the point in
 * sx and sy. click, raw touchDown calls and key presses then act on whatever was aimed last, and
 * hold puts an item in slot 0 and selects it.
 */
package com.tallania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.math.Vector3;
import com.tallania.construction.BuildType;
import com.tallania.construction.FurnitureManager;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.item.ItemCatalog;
import com.tallania.network.LanAddress;
import com.tallania.network.LanDiscovery;
import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.player.PlayerState;
import com.tallania.render.DeathAnimation;
import com.tallania.save.WorldInfo;
import com.tallania.save.WorldStore;
import com.tallania.ui.GameOptions;
import com.tallania.world.Difficulty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.DatagramSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class TallaniaGameTest {
    /**
     * JUnit gives each test its own empty directory, so worlds, the options file and the guest
     * store never leak between tests.
     */
    @TempDir Path dir;
    WorldStore store;
    TallaniaGame game;
    /**
     * Window pixels of the last aim, y measured down from the top; both stay 0 until the first
     * aim.
     */
    int sx, sy;

    /** Seed 4 (varied landscape) spawns on tile (0, 0) with open ground around it. */
    private void play(GameMode mode) {
        Headless.start();
        // The 1280 by 720 size has to match the viewport aim projects into, or clicks land on the
        // wrong tile.
        Gdx.graphics = new MockGraphics() { @Override public int getWidth() { return 1280; } @Override public int getHeight() { return 720; } };
        store = new WorldStore(dir);
        new GameOptions(dir.resolve("options.properties")).setPlayerName("Tess");
        start(store.create("Test", 4, Appearance.BLUE, mode, Difficulty.PEACEFUL));
        // The player starts at the centre of tile 0,0: (0 + .5) * 64 = 32 on both axes.
        assertEquals(32, game.player.x()); assertEquals(32, game.player.y());
    }
    /** A new game process that opens the world. */
    private void start(WorldInfo world) {
        // Reads the same options file that play wrote, so the player name Tess carries over into
        // hosting and reloads.
        game = new TallaniaGame(store, new GameOptions(dir.resolve("options.properties"))); game.create();
        game.load(world); game.menu.joined();
    }

    /** Moves the mouse to the screen point the camera shows a world point at. */
    private void aim(double wx, double wy) {
        // snap and update put the camera on the player before projecting, so the projection
        // matches a drawn frame even right after a teleport.
        game.camera.snap(game.player.x(), game.player.y()); game.camera.update(game.player.x(), game.player.y(), 0, 0, 0);
        Vector3 v = game.camera.camera.project(new Vector3((float) wx, (float) wy, 0), 0, 0, 1280, 720);
        // project gives y up from the bottom edge while the handlers take y down from the top,
        // hence 720 minus; with the camera centred, the player's own point lands near 640, 360.
        sx = Math.round(v.x); sy = 720 - Math.round(v.y); game.mouseMoved(sx, sy);
    }
    /**
     * Aims at a tile's centre: tile 2,0 becomes world point 160, 32.
     */
    private void tile(int x, int y) { aim((x + .5) * 64, (y + .5) * 64); }
    private void click(int button) { game.touchDown(sx, sy, 0, button); game.touchUp(sx, sy, 0, button); }
    private void key(int k) { assertTrue(game.keyDown(k)); }
    /**
     * Overwrites slot 0 with the item and presses 1 to select it, so whatever that slot held
     * before is gone.
     */
    private void hold(String item, int count) { game.player.state().replace(0, new PlayerState.Stack(item, count)); key(Keys.NUM_1); }
    private PlayerState bag() { return game.player.state(); }
    /**
     * The recorded edit at that tile and layer of the current space; the tests treat null as
     * nothing built there.
     */
    private WorldEdit at(int x, int y, Layer layer) { return game.space().changes().at(x, y, layer); }
    /** Esc as the window delivers it: keyDown, then a frame in which it reads as just pressed. */
    private void escape() {
        Input input = Gdx.input;
        // render polls isKeyJustPressed, so the key event alone is not enough; this input reports
        // only Escape as just pressed for that one frame, and finally puts the real input back.
        Gdx.input = new MockInput() { @Override public boolean isKeyJustPressed(int k) { return k == Keys.ESCAPE; } };
        try { key(Keys.ESCAPE); game.render(); } finally { Gdx.input = input; }
    }
    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about five seconds, then fails with "timed out" if
        // the condition is still false.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /**
     * The tile 2,0 is aimed before anything is held, so the first B only shows the hint. Later in
     * the test the mode is cycled and the same B placement starts asking for materials.
     */
    @Test void bPlacesTheHeldPieceSurvivalPaysAndTheHammerTakesItBack() {
        play(GameMode.CREATIVE);
        tile(2, 0); key(Keys.B);
        assertEquals("Hold a building piece to place it with B.", game.message);
        hold("wood_wall", 1); key(Keys.B);
        assertEquals(BuildType.WOOD_WALL, at(2, 0, Layer.STRUCTURE).kind()); assertEquals("Placed Wood wall.", game.message);
        key(Keys.B); assertEquals("Something is already built there.", game.message);
        // Tile 0,0 is where the player stands, so placing there is refused.
        tile(0, 0); key(Keys.B); assertEquals("Step off the spot first.", game.message);
        // After cycleMode the hammer takes the wall back into the bag, and the fence then costs 2
        // wood, refused until the wood is given and used up.
        game.cycleMode(); tile(2, 0); hold("hammer", 1); click(Buttons.LEFT);
        assertNull(at(2, 0, Layer.STRUCTURE)); assertEquals(1, bag().count("wood_wall"));
        hold("fence", 1); key(Keys.B); assertEquals("Need 2 wood.", game.message);
        bag().give("wood", 2); key(Keys.B);
        assertEquals(BuildType.FENCE, at(2, 0, Layer.STRUCTURE).kind()); assertEquals(0, bag().count("wood"));
    }

    /**
     * Places a chest at 1,0 and opens it with F, moves the 5 coal from bag slot 1 into its first
     * storage slot, then moves 2 items out as the first ground drop of the space.
     */
    @Test void fOpensStationsThatTradeItemsAndCFillsAFurnace() {
        play(GameMode.CREATIVE);
        hold("chest", 1); tile(1, 0); key(Keys.B); key(Keys.F);
        assertTrue(game.stations.open());
        bag().replace(1, new PlayerState.Stack("coal", 5));
        game.transfer(1, 0, 1, FurnitureManager.AUTO, 0);
        assertEquals(new PlayerState.Stack("coal", 5), game.space().furniture().at(1, 0).storage().get(0));
        game.transfer(1, 0, 36, 64, 2);
        assertEquals(2, game.space().drops().all().get(0).count());
        escape(); assertFalse(game.stations.open()); assertTrue(game.menu.playing());
        hold("furnace", 1); tile(-1, 0); key(Keys.B);
        // Eight meat and one coal are given so C can start the furnace at -1,0; 70 updates of 0.1
        // s, seven seconds of game time, leave exactly one piece cooked.
        bag().give("meat", 8); bag().give("coal", 1); key(Keys.C);
        assertEquals("Cooking.", game.message);
        for (int i = 0; i < 70; i++) game.update(.1f);
        assertEquals(1, game.space().furniture().at(-1, 0).cooked());
        // From tile 4,4 the furnace is out of reach; the last Escape, with nothing open, leaves
        // play.
        tile(4, 4); key(Keys.C); assertEquals("Move within 3 tiles to use it.", game.message);
        escape(); assertFalse(game.menu.playing());
    }

    /**
     * F toggles the door open and shut and sets home at the bed. Up-stairs are placed right beside
     * the bed at -3,0; after waking, one more update must leave the player on storey 0.
     */
    @Test void doorsToggleAndTheDeadWakeAtTheirBed() {
        play(GameMode.CREATIVE);
        hold("wood_door", 1); tile(1, 0); key(Keys.B); key(Keys.F);
        assertTrue(at(1, 0, Layer.STRUCTURE).open());
        key(Keys.F); assertFalse(at(1, 0, Layer.STRUCTURE).open());
        hold("bed", 1); tile(-2, 0); key(Keys.B); key(Keys.F);
        assertEquals("Home set. You will wake here.", game.message);
        game.space().changes().put(new WorldEdit(-3, 0, BuildType.STAIRS_UP.ordinal(), 0, false));
        // Health 0 in survival starts the death on the next update, with deathAge 0.
        game.cycleMode(); game.player.teleport(10.5 * 64, .5 * 64); bag().health(0);
        game.update(.1f);
        assertEquals(0, game.deathAge);
        game.render();
        // Steps in tenths of the animation length, at most 20 steps, until deathAge returns to -1,
        // then checks the player woke within 1.5 tiles of the bed centre at -96, 32 with full
        // health 20.
        for (int i = 0; i < 20 && game.deathAge >= 0; i++) game.update(DeathAnimation.DURATION / 10);
        assertEquals(-1, game.deathAge);
        assertEquals("You wake at your bed.", game.message);
        assertTrue(Math.hypot(game.player.x() - -1.5 * 64, game.player.y() - 32) <= 64 * 1.5);
        assertEquals(20, bag().health());
        game.update(.1f); assertEquals(0, game.player.storey());
    }

    /**
     * The zombie stands 48 px east of the player. Before any aim the right button lands at window
     * point 0,0, yet it still raises the shield; choosing slot 2 or scrolling the hotbar lowers
     * it.
     */
    @Test void leftClickSwingsAtCreaturesAndThrowsDynamite() {
        play(GameMode.SURVIVAL);
        var s = game.space();
        Creature zombie = s.creatures().summon(Creature.Kind.ZOMBIE, game.player.x() + 48, game.player.y(), s.chunks(), s.collision());
        int health = zombie.health;
        hold("shield", 1); bag().replace(1, new PlayerState.Stack("sword", 1));
        game.touchDown(sx, sy, 0, Buttons.RIGHT); assertTrue(game.player.guarding());
        key(Keys.NUM_2); assertFalse(game.player.guarding());
        key(Keys.NUM_1); game.touchDown(sx, sy, 0, Buttons.RIGHT); game.scrolled(0, 1); assertFalse(game.player.guarding());
        // Two clicks with no time between them take exactly 5 health.
        hold("sword", 1); aim(zombie.x, zombie.y); click(Buttons.LEFT); click(Buttons.LEFT);
        assertEquals(health - 5, zombie.health);
        // Throwing one of the two mining bombs leaves 1 in the bag and at least one explosive in
        // flight.
        hold("mining_bomb", 2); tile(4, 0); click(Buttons.LEFT);
        assertFalse(s.sandbox().explosives.snapshots().isEmpty());
        assertEquals(1, bag().count("mining_bomb"));
    }

    /**
     * The zombie stands 300 px east. Pressing starts the draw, and 12 updates of 0.1 s hold it for
     * 1.2 s.
     */
    @Test void theBowLoosesAnArrowAtTheCreatureInTheAimLine() {
        play(GameMode.SURVIVAL);
        var s = game.space();
        Creature zombie = s.creatures().summon(Creature.Kind.ZOMBIE, game.player.x() + 300, game.player.y(), s.chunks(), s.collision());
        int health = zombie.health;
        hold("bow", 1); bag().give("arrow", 1); aim(zombie.x, zombie.y);
        game.touchDown(sx, sy, 0, Buttons.LEFT); assertTrue(game.player.bowDrawing());
        for (int i = 0; i < 12; i++) game.update(.1f);
        // The aim is redone because the zombie may have moved while the bow was drawn; the release
        // looses the only arrow and takes 5 health.
        aim(zombie.x, zombie.y); game.update(0); game.touchUp(sx, sy, 0, Buttons.LEFT);
        assertFalse(game.player.bowDrawing());
        assertEquals(health - 5, zombie.health); assertEquals(0, bag().count("arrow"));
        // With no arrow left the click only shows the shortage and does no harm; a draw started by
        // touchDown ends when slot 2 is chosen.
        click(Buttons.LEFT);
        assertEquals("Need 1 arrow.", game.message); assertEquals(health - 5, zombie.health);
        game.touchDown(sx, sy, 0, Buttons.LEFT); key(Keys.NUM_2); assertFalse(game.player.bowDrawing());
    }

    @Test void rightClickEatsTheHeldFood() {
        play(GameMode.SURVIVAL);
        // Cooked meat restores 8 here: hunger goes from 10 to 18 and one of the two pieces is
        // used.
        bag().hunger(10); hold("cooked_meat", 2); tile(1, 0); click(Buttons.RIGHT);
        assertEquals(18, bag().hunger()); assertEquals(1, bag().count("cooked_meat"));
        assertEquals("Eaten. Hunger 18/20.", game.message);
    }

    @Test void leavingSavesThePlayerAndTheWorldForTheNextLoad() {
        play(GameMode.SURVIVAL);
        // The wall placed at 3,0 uses one of the three held; teleporting to 100, 40 gives the load
        // a position that differs from the spawn at 32, 32.
        game.player.teleport(100, 40); hold("wood_wall", 3); bag().give("stone", 7); tile(3, 0); key(Keys.B);
        game.leave();
        // leave drops the loaded storeys; the load then reads everything back from the store.
        assertNull(game.storeys);
        game.load(store.list().get(0));
        assertEquals(100, game.player.x()); assertEquals(40, game.player.y());
        assertEquals(2, bag().count("wood_wall")); assertEquals(7, bag().count("stone")); assertEquals(GameMode.SURVIVAL, bag().mode());
        assertEquals(BuildType.WOOD_WALL, at(3, 0, Layer.STRUCTURE).kind());
    }

    /**
     * Stepping onto the stairs at 1,0 moves the player to storey 1, where the same tile reads as
     * stairs down. A second update on the same spot keeps storey 1, and so does a restart of the
     * whole game.
     */
    @Test void stairsAndRopeLaddersChangeStorey() {
        play(GameMode.CREATIVE);
        hold("stairs", 1); tile(1, 0); key(Keys.B);
        game.player.teleport(1.5 * 64, 32); game.update(.1f);
        assertEquals(1, game.player.storey()); assertEquals("Storey 1.", game.message);
        assertEquals(BuildType.STAIRS_DOWN, at(1, 0, Layer.STRUCTURE).kind());
        game.update(.1f); assertEquals(1, game.player.storey());
        game.leave(); start(store.list().get(0)); game.update(.1f);
        assertEquals(1, game.player.storey());
        // Stepping off to 3,0 and back onto the stairs is what takes the player down to 0.
        game.player.teleport(3.5 * 64, 32); game.update(.1f);
        game.player.teleport(1.5 * 64, 32); game.update(.1f);
        assertEquals(0, game.player.storey());
        game.player.teleport(3.5 * 64, 32); game.update(.1f);
        // F with a rope ladder at 3,0 opens a shaft and drops to storey -2; after half a second, F
        // again climbs back to 0.
        game.player.state().creativeItem(0, "rope_ladder"); tile(3, 0); key(Keys.F);
        assertEquals(-2, game.player.storey());
        assertTrue(game.message.startsWith("Opened a mine shaft."), game.message);
        game.update(.5f); key(Keys.F); assertEquals(0, game.player.storey());
    }

    /**
     * Key 3 selects index 2 and a scroll of 1 moves to index 3. E opens the catalogue only in
     * creative mode; after cycleMode it is refused with a message.
     */
    @Test void creativeCatalogueGivesTheClickedItemAndHotbarKeysSelect() {
        play(GameMode.CREATIVE);
        key(Keys.NUM_3); assertEquals(2, bag().selected());
        game.scrolled(0, 1); assertEquals(3, bag().selected());
        key(Keys.E); assertTrue(game.catalogue);
        // render is run once before the click so the catalogue is laid out.
        game.render();
        int i = ItemCatalog.ids().indexOf("wood_wall");
        // Grid of 14 columns with 30-unit cells from 125, 87, doubled into window pixels: index 16
        // is column 2, row 1, clicked at 370, 234.
        game.touchDown((125 + i % 14 * 30) * 2, (87 + i / 14 * 30) * 2, 0, Buttons.LEFT);
        escape(); assertFalse(game.catalogue); assertTrue(game.menu.playing());
        assertEquals("wood_wall", game.held());
        tile(2, 0); key(Keys.B); assertEquals(BuildType.WOOD_WALL, at(2, 0, Layer.STRUCTURE).kind());
        game.cycleMode(); key(Keys.E);
        assertFalse(game.catalogue); assertEquals("The item catalogue requires creative mode.", game.message);
    }

    /**
     * The sheep stands 40 px east. F with an empty hand picks it up and F sets it down; a leaf
     * raises its trust to 1 and uses one of the two leaves.
     */
    @Test void fCarriesAndFeedsSheepReadsCluesAndTrades() {
        play(GameMode.SURVIVAL);
        var s = game.space(); var sheep = s.animals().summon(game.player.x() + 40, game.player.y(), s.chunks(), s.collision());
        tile(3, 3); key(Keys.F);
        assertTrue(game.player.carrying()); assertSame(sheep, game.carried);
        key(Keys.F); assertFalse(game.player.carrying());
        hold("leaf", 2); key(Keys.F);
        assertEquals(1, sheep.trust()); assertEquals(1, bag().count("leaf"));
        // Far west, reading a treasure clue marks a place on the map as a note and uses up the
        // clue.
        game.player.teleport(-4000, 0); hold("treasure_clue", 1); key(Keys.F);
        assertTrue(game.message.endsWith("It is marked on your map."), game.message);
        assertEquals(1, game.notes.all().size()); assertEquals(0, bag().count("treasure_clue"));
        // The first villager found in the -400..400 box; standing 40 px south of it, F opens
        // trade, and key 1 asks for goods.
        var resident = s.chunks().generator().villages().residents(-400, -400, 400, 400).get(0);
        game.player.teleport(resident.x(), resident.y() - 40); key(Keys.F);
        assertTrue(game.trade.open());
        key(Keys.NUM_1); assertTrue(game.message.startsWith("Bring "), game.message);
        escape(); assertFalse(game.trade.open()); assertTrue(game.menu.playing());
        // A second clue read at the same spot must still add a note with a name of its own, and
        // both notes survive a reload.
        game.player.teleport(-4000, 0); hold("treasure_clue", 1); key(Keys.F);
        game.leave(); game.load(store.list().get(0));
        var names = game.notes.all().stream().map(n -> n.name()).toList();
        assertEquals(2, names.size(), names.toString()); assertNotEquals(names.get(0), names.get(1));
    }

    /**
     * The striker lights a fire at the centre of tile 2,2. A click on tile -3,0 opens the rift
     * gate placed at -4,1.
     */
    @Test void theSparkStrikerLightsFiresAndOpensTheRiftGate() {
        play(GameMode.CREATIVE);
        var s = game.space();
        hold("spark_striker", 1); tile(2, 2); click(Buttons.LEFT);
        assertTrue(s.fires().burning(2.5 * 64, 2.5 * 64));
        s.changes().put(new WorldEdit(-4, 1, BuildType.RIFT_GATE.ordinal(), 0, false));
        tile(-3, 0); click(Buttons.LEFT);
        assertTrue(at(-4, 1, Layer.STRUCTURE).open());
        hold("bed", 1); tile(1, 0); key(Keys.B); key(Keys.F);
        // Stepping to the centre of tile -3,0 moves the player into the realm, whose generator is
        // the underground one; a second update keeps the player there.
        game.player.teleport(-2.5 * 64, .5 * 64); game.update(.1f);
        assertTrue(game.realm); assertTrue(game.space().chunks().generator().underground());
        game.update(.1f); assertTrue(game.realm);
        game.space().changes().put(new WorldEdit(-1, 0, BuildType.BED.ordinal(), 0, false));
        // Inside the realm a bed does not set home, and the hammer removes that bed without
        // changing the message.
        tile(-1, 0); key(Keys.F); assertEquals("Set your home at a bed outside the realm.", game.message);
        hold("hammer", 1); click(Buttons.LEFT);
        assertNull(at(-1, 0, Layer.OBJECT)); assertEquals("Set your home at a bed outside the realm.", game.message);
    }

    /**
     * The game hosts the world, a second game object finds it on the LAN, joins by its code,
     * leaves, and keeps no world of its own.
     */
    @Test void aHostedWorldIsFoundNearbyAndJoinedByItsCodeAndTheGuestSavesNothing() throws Exception {
        // Announce address and port go through system properties; binding port 0 and closing at
        // once yields a port free at that moment.
        System.setProperty("tallania.lan.announce", "127.0.0.1");
        try (var free = new DatagramSocket(0)) { System.setProperty("tallania.lan.port", "" + free.getLocalPort()); }
        play(GameMode.CREATIVE);
        WorldStore guestStore = new WorldStore(dir.resolve("guest"));
        GameOptions options = new GameOptions(dir.resolve("guest.properties")); options.setPlayerName("Bob");
        TallaniaGame guest = new TallaniaGame(guestStore, options); guest.create();
        try (var browser = new LanDiscovery.Browser(true)) {
            game.host(0);
            // The browser has to see world Test hosted by Tess and marked compatible before the
            // join code is used.
            await(() -> browser.games().stream().anyMatch(g -> g.world().equals("Test") && g.host().equals("Tess") && g.compatible()));
            var code = LanAddress.parse(game.joinCode());
            guest.join(code.address(), code.port());
            // Once playing, the guest must have the host's seed 4 and be connected, and the host's
            // status must count it as one joined player.
            await(() -> guest.menu.playing());
            assertEquals(4, guest.info.seed()); assertTrue(guest.connected());
            await(() -> game.networkStatus().endsWith("| 1 player joined"));
            guest.leave();
            await(() -> game.networkStatus().endsWith("| 0 players joined"));
            // Only after the guest leaves does the host count drop back to 0; the guest store
            // stays empty, and finally stops hosting even when an assert fails.
            assertTrue(guestStore.list().isEmpty());
        } finally { game.stopHosting(); }
    }
}
