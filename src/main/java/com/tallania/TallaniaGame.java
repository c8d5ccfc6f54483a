/*
 * Runs the game on libGDX: create builds the assets, views, LAN session and menu, and registers
 * this class as the input processor. Each frame, render caps the time step, lets the menu take
 * keys unless a panel holds them, advances every system of the current storey or realm through
 * update, then draws the world, the station and trade panels, and the menu on top. A world is
 * opened by loading it or by joining a LAN game; both go through open, which restores the saved
 * player or places a new one at the spawn. Leaving, pausing and disposing all save through save.
 * The input handlers share the pointer position, the carried sheep, the catalogue flag and
 * deathAge, which is negative while the player lives.
 */
package com.tallania;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ScreenUtils;
import com.tallania.animal.Sheep;
import com.tallania.assets.GameAssets;
import com.tallania.audio.GameAudio;
import com.tallania.construction.BuildType;
import com.tallania.construction.FurnitureManager;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.item.Gear;
import com.tallania.item.ItemCatalog;
import com.tallania.network.LanSession;
import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;
import com.tallania.render.DeathAnimation;
import com.tallania.render.FollowCamera;
import com.tallania.save.WorldInfo;
import com.tallania.save.WorldStore;
import com.tallania.ui.GameMenu;
import com.tallania.ui.GameOptions;
import com.tallania.ui.StationHud;
import com.tallania.ui.TradeHud;
import com.tallania.update.GameUpdater;
import com.tallania.world.AdventureSites;
import com.tallania.world.CampComfort;
import com.tallania.world.Difficulty;
import com.tallania.world.HomeBook;
import com.tallania.world.MapNotes;
import com.tallania.world.SandboxSystem;
import com.tallania.world.StoreySystem;
import com.tallania.world.TerrainCollision;
import com.tallania.world.Villagers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

/** The game: title menu, one world at a time, its systems each frame, input and drawing. */
public final class TallaniaGame extends InputAdapter implements ApplicationListener, GameMenu.Actions, StationHud.Actions {
    /**
     * The local store that load opens worlds from; open copies it into saving.
     */
    private final WorldStore store;
    private final GameOptions options;
    GameAssets assets;
    GameMenu menu;
    StationHud stations;
    TradeHud trade;
    GameAudio audio;
    FollowCamera camera;
    private SpriteBatch batch;
    private WorldRenderer renderer;
    /**
     * Replaced by a new session on each host or join; leave and dispose stop it and leave it.
     */
    private LanSession lan;
    private final CampComfort comfort = new CampComfort();
    /** The world being played; storeys is null on the title screen. */
    WorldInfo info;
    StoreySystem storeys;
    /** The store the world saves to; null on a joined game, which saves nothing. */
    private WorldStore saving;
    /**
     * Null on the title screen and after leave.
     */
    Player player;
    HomeBook homes;
    MapNotes notes;
    /**
     * realm makes space() return the realm instead of a storey; catalogue marks the creative item
     * catalogue as open, which blocks world keys and menu input.
     */
    boolean realm, catalogue;
    /**
     * time counts world seconds, is saved with the player and drives the rain cycle; pointerX and
     * pointerY are the world coordinates of the last pointer position.
     */
    double time, pointerX, pointerY;
    /**
     * rain runs from 0 to 1; deathAge is -1 while alive and counts seconds of the death animation
     * from 0; messageTime is the seconds left to show message.
     */
    float rain, deathAge = -1, messageTime;
    String message = "";
    /**
     * Follows the player every frame until drop puts it down.
     */
    Sheep carried;
    /**
     * Tile x, tile y and hit count of the scenery being worked; an x of MIN_VALUE matches no tile,
     * so the next hit anywhere starts a new count.
     */
    private final int[] gathering = {Integer.MIN_VALUE, 0, 0};
    /**
     * The stairs or gate piece the player last went through or arrived on; standing on it does
     * nothing until the player steps off.
     */
    private WorldEdit passage;
    /**
     * The vsync value last applied, so render calls setVSync only when the option changes.
     */
    private boolean vsync;
    /** A key went to a panel this frame, so its Esc must not reach the menu too. */
    private boolean panelKey;

    public TallaniaGame(WorldStore store, GameOptions options) { this.store = store; this.options = options; }

    /**
     * The camera and renderer must exist before viewport runs, because it calls resize on the
     * camera, menu, stations, trade and renderer. The menu gets viewport back so it can reapply
     * display options.
     */
    @Override public void create() {
        assets = new GameAssets();
        batch = new SpriteBatch();
        camera = new FollowCamera(0, 0);
        renderer = new WorldRenderer(assets);
        audio = new GameAudio();
        stations = new StationHud(assets, this);
        trade = new TradeHud();
        lan = new LanSession(options.playerName());
        menu = new GameMenu(GameUpdater.NONE, options, this::viewport, this, store, assets);
        vsync = options.vsync();
        viewport();
        Gdx.input.setInputProcessor(this);
    }

    /**
     * Switches between fullscreen and window only when the option disagrees with the current mode,
     * then reapplies the pixel scale and passes the current size to every view.
     */
    private void viewport() {
        if (options.fullscreen() != Gdx.graphics.isFullscreen()) {
            if (options.fullscreen()) Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode()); else Gdx.graphics.setWindowedMode(1280, 720);
        }
        camera.setPixelScale(options.pixelScale());
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    @Override public void resize(int width, int height) {
        camera.resize(width, height); menu.resize(width, height); stations.resize(width, height); trade.resize(width, height); renderer.resize(width, height);
    }

    /**
     * Holds zero or one player; the world systems take a list.
     */
    List<Player> players() { return player == null ? List.of() : List.of(player); }
    /**
     * Needs an open world.
     */
    StoreySystem.Space space() { return realm ? storeys.realm() : storeys.space(player.storey()); }
    String held() { return player.state().slot(player.state().selected()).item(); }
    /**
     * A name-based UUID of the player name, so the same name keeps the same home entry in HomeBook
     * from one session to the next.
     */
    private String id() { return UUID.nameUUIDFromBytes(("player:" + options.playerName()).getBytes(StandardCharsets.UTF_8)).toString(); }
    /**
     * Null or empty text leaves the current message in place, so results can be passed in
     * directly; anything else shows for 5 seconds.
     */
    void message(String text) { if (text != null && !text.isEmpty()) { message = text; messageTime = 5; } }

    @Override public void render() {
        // After a stall of 0.5 s the systems still advance only 0.1 s, which keeps movement and
        // timers from jumping.
        float delta = Math.min(Gdx.graphics.getDeltaTime(), .1f);
        if (vsync != options.vsync()) Gdx.graphics.setVSync(vsync = options.vsync());
        // panelKey is set when a panel took a key this frame; it is cleared only after this check.
        if (!stations.open() && !trade.open() && !catalogue && !panelKey) menu.handleInput();
        panelKey = false;
        // A drawn bow goes slack as soon as the menu or a panel interrupts play, so no charge
        // carries over.
        if (player != null && player.bowDrawing() && (!menu.playing() || stations.open() || trade.open() || catalogue)) stopDrawing();
        // An error in a frame becomes an on-screen message instead of ending the loop. Off the
        // world or while the menu is up, audio still updates with no creatures or animals.
        if (storeys != null && menu.playing()) try { update(delta); } catch (RuntimeException e) { message(e.getMessage()); }
        else audio.update(delta, (float) time, player, null, null, rain, options.volume(), false, false);
        ScreenUtils.clear(0, 0, 0, 1);
        if (storeys != null) {
            // Runs before drawing so the view follows the player's position from this frame.
            camera.update(player.x(), player.y(), delta, 0, 0);
            renderer.draw(batch, this, camera.camera);
            stations.draw(batch, space().furniture(), player);
            trade.draw(batch, assets);
        }
        menu.draw(batch);
    }

    void update(float delta) {
        StoreySystem.Space s = space(); List<Player> players = players();
        messageTime = Math.max(0, messageTime - delta);
        // While dying only the visuals move; once the animation has lasted DURATION the player
        // respawns, and the return skips every world system.
        if (deathAge >= 0) { player.visualUpdate(delta); if ((deathAge += delta) >= DeathAnimation.DURATION) respawn(); return; }
        // An open panel or catalogue freezes the player in place apart from the animation.
        if (stations.open() || trade.open() || catalogue) player.visualUpdate(delta); else player.update(delta, s.collision());
        // Charge grows by the frame time up to 1, so a full draw takes one second, and the aim
        // follows the pointer.
        if (player.bowDrawing()) player.bowState(true, Math.min(1, player.bowCharge() + delta), (float) (pointerX - player.x()), (float) (pointerY - player.y()));
        if (carried != null) carried.carryAt(player.x(), player.y(), player.left(), delta);
        player.state().update(delta, player.walking());
        time += delta;
        boolean below = realm || player.storey() < 0;
        // Outside the realm and storeys below 0, rain is (sin(time/240) - 0.55) * 3 clamped to
        // 0..1: at a sine of 1 it is 1.35, clamped to 1; at a sine of 0.55 or lower it is dry.
        rain = below ? 0 : (float) Math.max(0, Math.min(1, (Math.sin(time / 240.0) - .55) * 3));
        // The chunk radius grows with the view: a 1280-wide viewport gives ceil(1280/4096) + 1 =
        // 2.
        int rx = (int) Math.ceil(camera.camera.viewportWidth / 4096) + 1, ry = (int) Math.ceil(camera.camera.viewportHeight / 4096) + 1;
        s.chunks().update(TerrainCollision.tile(player.x()), TerrainCollision.tile(player.y()), rx, ry, 2);
        s.furniture().update(delta, players);
        s.fires().update(delta, players, rain);
        // Rain above 0.3 counts as raining for the sandbox and comfort.
        s.sandbox().update(delta, time, players, rain > .3f, (p, text) -> message(text));
        s.sandbox().explosives.update(delta, players);
        s.creatures().update(delta, time, players, s.chunks(), s.collision(), s.fires());
        s.animals().update(delta, players, s.chunks(), s.collision());
        s.drops().update(delta, players);
        if (s.sites() != null) message(s.sites().update(players));
        comfort.update(delta, players, s.changes(), s.creatures().all(), info.difficulty(), rain > .3f);
        stations.update(player, s.furniture());
        int tx = TerrainCollision.tile(player.x()), ty = TerrainCollision.tile(player.y());
        WorldEdit floor = s.changes().at(tx, ty, Layer.FLOOR);
        // No floor sounds like grass; a floor of wood material, a rug, a dark floor or a bridge
        // sounds like wood; any other floor sounds like concrete.
        audio.surface(floor == null ? "grass" : floor.kind().material.contains("wood") || floor.kind() == BuildType.RUG || floor.kind() == BuildType.DARK_FLOOR || floor.kind() == BuildType.BRIDGE ? "wood" : "concrete");
        // Distance to the centre of the nearest fire, on 64-unit tiles; 999 when there is no fire.
        // The fire level is 1 at distance 0 and 0 at 400 units.
        double flame = 999; for (var f : s.fires().snapshots()) flame = Math.min(flame, Math.hypot((f.x() + .5) * 64 - player.x(), (f.y() + .5) * 64 - player.y()));
        audio.fire((float) (1 - flame / 400));
        // A roof over the player's tile is passed as the covered flag.
        audio.update(delta, (float) time, player, s.creatures(), s.animals(), rain, options.volume(), true, s.changes().covering(tx, ty, Layer.ROOF) != null);
        audio.explosives(s.sandbox().explosives.snapshots(), player, options.volume());
        passages(s, tx, ty);
        // Only survival dies: the carried sheep is put down, the guard is lowered and the bow goes
        // slack before the animation starts.
        if (player.state().mode() == GameMode.SURVIVAL && player.state().health() <= 0) { deathAge = 0; drop(); player.guard(false); stopDrawing(); }
    }

    /** Stairs move one storey and an open rift gate leads into or out of the realm, once per step onto them. */
    private void passages(StoreySystem.Space s, int tx, int ty) {
        WorldEdit e = s.changes().covering(tx, ty, Layer.STRUCTURE);
        boolean gate = e != null && e.kind() == BuildType.RIFT_GATE && e.open();
        // A closed gate counts as nothing, so walking off stairs or off an open gate clears
        // passage and the next step onto one triggers again.
        if (e == null || !(gate || e.kind().stairs())) { passage = null; return; }
        // Carrying a sheep blocks stairs and gates.
        if (e.equals(passage) || player.carrying()) return;
        StoreySystem.Space to;
        // Toggling realm first makes space() return the destination.
        if (gate) { realm = !realm; to = space(); }
        else { int level = player.storey() + e.kind().storeyDelta(); to = storeys.space(level); player.storey(level); }
        // If the destination has no piece there, a matching exit is added: a gate gets the same
        // gate type, open; STAIRS_UP gets STAIRS_DOWN, and any other stairs kind gets STAIRS_UP.
        if (to.changes().covering(tx, ty, Layer.STRUCTURE) == null)
            to.changes().put(new WorldEdit(e.x(), e.y(), gate ? e.type() : (e.kind() == BuildType.STAIRS_UP ? BuildType.STAIRS_DOWN : BuildType.STAIRS_UP).ordinal(), 0, gate));
        // Generated trees and rocks around the footprint get removal edits (type -1) wherever no
        // edit exists. For a 1x1 piece at (5,5) this covers rows 4 to 6 and columns 4 to 6.
        for (int y = e.y() - e.kind().height; y <= e.y() + 1; y++) for (int x = e.x() - 1; x <= e.x() + e.kind().width; x++)
            if (to.chunks().generator().decoration(x, y) != 0 && to.changes().at(x, y) == null) to.changes().put(new WorldEdit(x, y, -1, 0, false));
        // Marking the arrival piece as passage stops the player from bouncing straight back
        // through it.
        passage = to.changes().covering(tx, ty, Layer.STRUCTURE);
        message(gate ? (realm ? "You step through the rift into the realm." : "You return through the rift.") : "Storey " + player.storey() + ".");
    }

    private void respawn() {
        deathAge = -1;
        // A bed landing of null means the bed is blocked or gone.
        HomeBook.Point home = homes.get(id()); double[] landing = null;
        if (home != null) { StoreySystem.Space hs = storeys.space(home.storey()); landing = HomeBook.landing(home, hs.changes(), hs.collision()); }
        // Every respawn leaves the realm.
        realm = false;
        if (landing != null) { player.storey(home.storey()); player.teleport(landing[0], landing[1]); message("You wake at your bed."); }
        else { player.storey(0); double[] spawn = spawn(); player.teleport(spawn[0], spawn[1]); message(home == null ? "You wake at the world spawn. Set a home at a bed with F." : "Your bed is blocked or gone; you wake at the world spawn."); }
        // Health and hunger both return to 20.
        player.state().health(20); player.state().hunger(20);
        // Stops the stairs or gate under the landing spot from triggering at once.
        arrived();
    }

    /** A player who arrives by loading or waking has already stepped onto the stairs or gate underfoot. */
    private void arrived() {
        // Jumps the camera without following, so it does not glide across the world.
        camera.snap(player.x(), player.y());
        passage = space().changes().covering(TerrainCollision.tile(player.x()), TerrainCollision.tile(player.y()), Layer.STRUCTURE);
    }

    /**
     * Searches square rings outward from tile (0,0) on storey 0, up to radius 199, and returns the
     * centre of the first tile that allows spawning. Ring 1 checks the 8 tiles around the origin;
     * within a ring, lower y is tried first, then lower x. With no such tile it returns the centre
     * of tile (0,0).
     */
    private double[] spawn() {
        TerrainCollision c = storeys.space(0).collision();
        for (int r = 0; r < 200; r++) for (int y = -r; y <= r; y++) for (int x = -r; x <= r; x++)
            if (Math.max(Math.abs(x), Math.abs(y)) == r && c.canSpawn((x + .5) * 64, (y + .5) * 64)) return new double[]{(x + .5) * 64, (y + .5) * 64};
        return new double[]{32, 32};
    }

    /**
     * Worlds opened here save to the local store.
     */
    @Override public void load(WorldInfo source) { open(source, store); }

    /**
     * Leaving first saves the previous world. A null store is a joined LAN world: homes and notes
     * start empty, and the empty properties give a new player at the spawn.
     */
    private void open(WorldInfo source, WorldStore worldStore) {
        leave();
        info = source; saving = worldStore;
        storeys = new StoreySystem(worldStore, source.id(), source.seed(), source.landscape(), source.difficulty());
        homes = worldStore == null ? new HomeBook() : HomeBook.load(worldStore, source.id());
        notes = worldStore == null ? new MapNotes() : MapNotes.load(worldStore, source.id());
        Properties p = worldStore == null ? new Properties() : worldStore.extra(source.id(), 0, 0, "player");
        // Resets the per-world state that leave does not clear.
        player = new Player(0, 0); player.setAppearance(options.appearance()); realm = false; time = 0; deathAge = -1; message = "";
        if (p.isEmpty()) {
            player.state().mode(source.mode());
            double[] spawn = spawn(); player.teleport(spawn[0], spawn[1]);
            message(source.mode() == GameMode.CREATIVE ? "Creative: E opens the item catalogue, B places the held piece." : "Survival: explore for expedition chests and villages to trade with. Watch your health and hunger.");
        } else {
            var slots = new ArrayList<PlayerState.Stack>();
            // Each slot is stored as "item,count"; the -1 limit keeps an empty item, so ",0" gives
            // "" and 0.
            for (int i = 0; i < PlayerState.ALL_SLOTS; i++) { String[] v = p.getProperty("slot" + i).split(",", -1); slots.add(new PlayerState.Stack(v[0], Integer.parseInt(v[1]))); }
            player.state().restore(new PlayerState.Snapshot(GameMode.parse(p.getProperty("mode")), number(p, "health"), number(p, "hunger"), number(p, "exhaustion"), number(p, "recovery"), number(p, "starvation"), Integer.parseInt(p.getProperty("selected")), slots));
            // Values are stored by save as decimal strings and read back with the matching
            // parsers.
            player.storey(Integer.parseInt(p.getProperty("storey"))); realm = Boolean.parseBoolean(p.getProperty("realm"));
            player.teleport(number(p, "x"), number(p, "y")); time = number(p, "time");
        }
        arrived();
    }
    private static double number(Properties p, String key) { return Double.parseDouble(p.getProperty(key)); }

    /** Saves the whole world: player, storeys (edits, stations, fires, charges, sheep), homes and notes. */
    void save() {
        // Does nothing without a world or on a joined game.
        if (storeys == null || saving == null) return;
        // The carried sheep is put down first, so it is saved standing in the world.
        drop();
        storeys.saveAll(); homes.save(saving, info.id()); notes.save(saving, info.id());
        var s = player.state().snapshot(); var p = new Properties();
        p.setProperty("x", "" + player.x()); p.setProperty("y", "" + player.y()); p.setProperty("storey", "" + player.storey()); p.setProperty("realm", "" + realm); p.setProperty("time", "" + time);
        p.setProperty("mode", s.mode().name()); p.setProperty("health", "" + s.health()); p.setProperty("hunger", "" + s.hunger()); p.setProperty("exhaustion", "" + s.exhaustion());
        p.setProperty("recovery", "" + s.recovery()); p.setProperty("starvation", "" + s.starvation()); p.setProperty("selected", "" + s.selected());
        // Writes every slot of the snapshot; open reads ALL_SLOTS of them back.
        for (int i = 0; i < s.slots().size(); i++) p.setProperty("slot" + i, s.slots().get(i).item() + "," + s.slots().get(i).count());
        saving.saveExtra(info.id(), 0, 0, p, "player");
    }

    /**
     * save runs while the world fields are still set; only after it are they cleared. Any LAN
     * session is stopped and left, and the panels are closed.
     */
    @Override public void leave() {
        if (storeys == null) return;
        save(); lan.stop(); lan.leave(); stations.close(); trade.close(); catalogue = false;
        storeys = null; player = null; carried = null; info = null;
    }

    @Override public void appearance(Appearance value) { if (player != null) player.setAppearance(value); }
    /**
     * The catalogue closes because survival mode cannot use it.
     */
    @Override public void cycleMode() { player.state().mode(player.state().mode() == GameMode.CREATIVE ? GameMode.SURVIVAL : GameMode.CREATIVE); catalogue = false; }
    /**
     * Reports CREATIVE when no world is open.
     */
    @Override public GameMode gameMode() { return player == null ? GameMode.CREATIVE : player.state().mode(); }

    @Override public void host(int port) {
        // Hosting needs an open world, since the session announces its name, seed, landscape and
        // difficulty.
        if (storeys == null) throw new IllegalArgumentException("Open a world first.");
        lan = new LanSession(options.playerName());
        lan.host(port, info.name(), info.seed(), info.landscape(), info.difficulty().name());
    }
    @Override public void stopHosting() { lan.stop(); }
    @Override public String networkStatus() { return lan.status(); }
    @Override public String joinCode() { return lan.joinCode(); }
    @Override public boolean connected() { return lan.connected(); }
    @Override public boolean hosting() { return lan.hosting(); }
    /**
     * Both callbacks hand their work to the render thread with postRunnable. The joined world
     * opens with no store, so nothing is saved, and always in survival.
     */
    @Override public void join(String address, int port) {
        lan = new LanSession(options.playerName());
        lan.join(address, port, joined -> Gdx.app.postRunnable(() -> {
            open(new WorldInfo("lan", joined.world(), joined.seed(), GameMode.SURVIVAL, Difficulty.parse(joined.difficulty()), options.appearance(), joined.landscape()), null);
            menu.joined();
        }), reason -> Gdx.app.postRunnable(() -> menu.joinFailed(reason)));
    }

    @Override public boolean keyDown(int key) {
        // The menu sees every key first; then the panels, then the catalogue's close keys, and a
        // dying player swallows what is left.
        if (menu.key(key)) return true;
        if (storeys == null || !menu.playing()) return false;
        // Setting panelKey stops render from passing the same Esc to the menu.
        if (stations.key(key) || trade.key(key)) return panelKey = true;
        if (catalogue && (key == Input.Keys.E || key == Input.Keys.ESCAPE)) { catalogue = false; return panelKey = true; }
        if (deathAge >= 0) return true;
        try {
            // Keys 1 to 9 choose slots 0 to 8 even with the catalogue open; other world keys are
            // ignored there.
            if (key >= Input.Keys.NUM_1 && key <= Input.Keys.NUM_9) select(key - Input.Keys.NUM_1);
            else if (catalogue) return true;
            else if (key == Input.Keys.SPACE) player.dash();
            else if (key == Input.Keys.F) interact();
            else if (key == Input.Keys.B) place();
            else if (key == Input.Keys.C) cook();
            else if (key == Input.Keys.E) { if (player.state().mode() != GameMode.CREATIVE) throw new IllegalArgumentException("The item catalogue requires creative mode."); catalogue = true; }
        } catch (RuntimeException e) { message(e.getMessage()); }
        // Every key is consumed once a world is in play.
        return true;
    }
    @Override public boolean keyTyped(char c) { return menu.typed(c); }
    @Override public boolean mouseMoved(int x, int y) { point(x, y); return false; }
    @Override public boolean touchDragged(int x, int y, int pointer) { point(x, y); return false; }
    @Override public boolean scrolled(float ax, float ay) {
        // The menu gets scroll first; without a world in play nothing else happens.
        if (menu.scroll(ay) || storeys == null || !menu.playing()) return true;
        // Each scroll step moves one hotbar slot and wraps: from slot 0 a step of -1 gives
        // floorMod(-1, SLOTS) = SLOTS - 1.
        select(Math.floorMod(player.state().selected() + (int) Math.signum(ay), PlayerState.SLOTS)); return true;
    }
    /** Choosing a hotbar slot puts the shield down and lets a drawn bow go slack. */
    private void select(int slot) { player.state().select(slot); player.guard(false); stopDrawing(); }
    /**
     * The aim direction is kept and the charge is reset to 0.
     */
    private void stopDrawing() { player.bowState(false, 0, player.bowX(), player.bowY()); }
    @Override public boolean touchDown(int x, int y, int pointer, int button) {
        point(x, y);
        // Clicks are ignored without a world in play, with a panel open or while dying.
        if (storeys == null || !menu.playing() || stations.open() || trade.open() || deathAge >= 0) return false;
        try {
            if (catalogue) { String item = renderer.catalogueItem(x, y); if (item != null) catalogueItem(item); }
            else if (button == Input.Buttons.LEFT) primary();
            else if (button == Input.Buttons.RIGHT) { if (player.state().count("shield") > 0 && Gear.base(held()).equals("shield")) player.guard(true); else if (player.state().eat(player.state().selected())) message("Eaten. Hunger " + (int) player.state().hunger() + "/20."); }
        } catch (RuntimeException e) { message(e.getMessage()); }
        return true;
    }
    /** The clicked item goes to the selected slot; pieces that creativeItem puts in the bag are swapped in. */
    private void catalogueItem(String item) {
        // The clicked label is resolved through ItemCatalog to an item id before it is placed.
        PlayerState state = player.state(); String id = ItemCatalog.find(item).id();
        state.creativeItem(state.selected(), id);
        // Scans the bag slots from SLOTS up and swaps the first one holding the id into the
        // selected slot, stopping as soon as the selected slot holds it.
        for (int i = PlayerState.SLOTS; i < PlayerState.ALL_SLOTS && !state.slot(state.selected()).item().equals(id); i++) if (state.slot(i).item().equals(id)) state.swap(i, state.selected());
    }
    @Override public boolean touchUp(int x, int y, int pointer, int button) {
        // Releasing right click always lowers the shield.
        if (button == Input.Buttons.RIGHT && player != null) player.guard(false);
        // Releasing left click with a drawn bow shoots.
        if (button == Input.Buttons.LEFT && player != null && player.bowDrawing()) try { loose(); } catch (RuntimeException e) { message(e.getMessage()); }
        return false;
    }

    private void point(int x, int y) {
        if (camera == null) return;
        // Turns window coordinates into world coordinates using the full window as the viewport.
        Vector3 v = camera.camera.unproject(new Vector3(x, y, 0), 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        pointerX = v.x; pointerY = v.y;
    }
    int pointedX() { return TerrainCollision.tile(pointerX); }
    int pointedY() { return TerrainCollision.tile(pointerY); }
    /**
     * Measures from the player to the tile centre; 256 units is four 64-unit tiles.
     */
    private void reach(int x, int y, double range) { if (Math.hypot((x + .5) * 64 - player.x(), (y + .5) * 64 - player.y()) > range) throw new IllegalArgumentException("Move closer."); }

    /** Left click: dynamite, spark striker, hammer, else a swing that hits a creature, a sheep or gathers scenery. */
    private void primary() {
        StoreySystem.Space s = space(); String held = held(); int x = pointedX(), y = pointedY();
        // Held tools take priority in this order; only other items swing.
        if (held.equals("mining_bomb")) { s.sandbox().explosives.throwAt(player, pointerX, pointerY); return; }
        if (held.equals("spark_striker")) { s.fires().ignite(player, x, y); return; }
        if (held.equals("hammer")) { demolish(s, x, y); return; }
        // A bow starts drawing at charge 0; update grows the charge while the button is held.
        if (held.equals("bow")) { player.bowState(true, 0, (float) (pointerX - player.x()), (float) (pointerY - player.y())); audio.play("nock", options.volume() * .3f); return; }
        // The swing flips attackAlternate when it starts; a click while one runs, guarding or carrying, does nothing.
        boolean alternate = player.attackAlternate(); player.attack(pointerX);
        if (player.attackAlternate() == alternate) return;
        // The hit point is the pointer offset clamped to 48 units on each axis: a pointer 200
        // right and 10 up gives a point 48 right and 10 up.
        double fx = player.x() + Math.max(-48, Math.min(48, pointerX - player.x())), fy = player.y() + Math.max(-48, Math.min(48, pointerY - player.y()));
        // Only the first living creature within 56 units is damaged, pushed along the direction
        // from the player; creatures are checked before sheep.
        for (Creature c : s.creatures().all()) if (c.health > 0 && Math.hypot(c.x - fx, c.y - fy) < 56) { s.creatures().damage(player, c, Gear.damage(held), c.x - player.x(), c.y - player.y(), s.collision()); return; }
        // The carried sheep cannot be hit; the herds are saved after each hit.
        for (Array<Sheep> herd : s.animals().herds()) for (Sheep a : herd) if (a.health() > 0 && a != carried && Math.hypot(a.x() - fx, a.y() - fy) < 56) { a.hit(Gear.damage(held), a.x() - player.x(), a.y() - player.y(), s.collision()); s.animals().saveAll(); return; }
        gather(s, x, y, held);
    }

    /** Releasing the bow looses one arrow at the nearest creature or sheep on the aim line, as far as the archer tower reaches. */
    private void loose() {
        // Damage is round(5 x charge) with a minimum of 1: charge 0.5 gives round(2.5) = 3, full
        // charge gives 5.
        StoreySystem.Space s = space(); int damage = Math.max(1, Math.round(5 * player.bowCharge()));
        // The bow goes slack before the arrow is spent, so if consume throws, the bow is already
        // released and nothing is shot.
        stopDrawing();
        if (player.state().mode() == GameMode.SURVIVAL) player.state().consume("arrow", 1);
        audio.play("bow", options.volume() * .3f);
        // best starts at the 480-unit reach, and each target found shrinks it, so the nearest
        // wins. Sheep are checked against the same limit, so a sheep wins only when nearer; a
        // sheep found is hit instead of the creature.
        Creature creature = null; Sheep sheep = null; double best = 480;
        for (Creature c : s.creatures().all()) if (c.health > 0 && aimed(s, c.x, c.y, best)) { best = Math.hypot(c.x - player.x(), c.y - player.y()); creature = c; }
        for (Array<Sheep> herd : s.animals().herds()) for (Sheep a : herd) if (a.health() > 0 && a != carried && aimed(s, a.x(), a.y(), best)) { best = Math.hypot(a.x() - player.x(), a.y() - player.y()); sheep = a; }
        if (sheep != null) { sheep.hit(damage, player.bowX(), player.bowY(), s.collision()); s.animals().saveAll(); }
        else if (creature != null) s.creatures().damage(player, creature, damage, player.bowX(), player.bowY(), s.collision());
    }
    /** Ahead of the player, within 40 units of the aim line, nearer than reach and in a clear line as a tower sees it. */
    private boolean aimed(StoreySystem.Space s, double x, double y, double reach) {
        double dx = x - player.x(), dy = y - player.y();
        // A positive dot product with the aim means ahead; the cross product with the aim must
        // stay below 40; the sandbox must see a clear line between the two points.
        return dx * player.bowX() + dy * player.bowY() > 0 && Math.abs(dx * player.bowY() - dy * player.bowX()) < 40 && Math.hypot(dx, dy) < reach && s.sandbox().clear(player.x(), player.y(), x, y);
    }

    /** Trees fall and rock breaks after three hits with the right tool, two with steel. */
    private void gather(StoreySystem.Space s, int x, int y, String held) {
        // All later checks use the tile returned by fires().target instead of the clicked one.
        int[] root = s.fires().target(x, y); x = root[0]; y = root[1];
        // A tile whose scenery was removed counts as bare.
        byte id = s.changes().removed(x, y) ? 0 : s.chunks().decoration(x, y);
        // Bare tiles and tiles more than 160 units from the player are skipped silently.
        if (id <= 0 || Math.hypot((x + .5) * 64 - player.x(), (y + .5) * 64 - player.y()) > 160) return;
        // Decoration ids 1 to 4 are trees and 5 to 8 bushes; higher ids need a pickaxe.
        boolean tree = id <= 4, bush = id > 4 && id <= 8;
        if (!bush && !(tree ? Gear.axe(held) : Gear.pickaxe(held))) throw new IllegalArgumentException(tree ? "Use an axe to fell trees." : "Use a pickaxe to break rock.");
        // Moving to another tile restarts the count.
        if (gathering[0] != x || gathering[1] != y) { gathering[0] = x; gathering[1] = y; gathering[2] = 0; }
        // The count is raised before the test: a plain tool chops on hits 1 and 2 and fells on hit
        // 3; a steel tool fells on hit 2. Bushes come away at once.
        if (!bush && ++gathering[2] < (held.startsWith("steel_") ? 2 : 3)) { audio.play("chop", options.volume() * .3f); return; }
        // Clears the target, so the next hit on this spot starts a fresh count.
        gathering[0] = Integer.MIN_VALUE;
        var g = s.chunks().generator();
        // Rock yields riftstone underground; otherwise, from per-tile random values with their own
        // salts, iron ore below 0.35 in cave worlds, then coal below 0.2, then gold ore below
        // 0.08, else stone. The same tile always gives the same item.
        String item = tree ? "wood" : bush ? "leaf" : g.underground() ? "riftstone" : g.caves() && g.random(x, y, 621) < .35 ? "iron_ore" : g.random(x, y, 622) < .2 ? "coal" : g.random(x, y, 623) < .08 ? "gold_ore_1" : "stone";
        // Room is checked before the scenery is removed, so a full bag loses nothing.
        if (player.state().capacity(item) < 2) throw new IllegalArgumentException("Make room in your bag first.");
        // A removal edit (type -1) takes the scenery out of this space.
        s.changes().put(new WorldEdit(x, y, -1, 0, false));
        player.state().give(item, 2); message("+2 " + ItemCatalog.find(item).label());
    }

    /** The hammer takes the topmost piece under the pointer back into the bag. */
    private void demolish(StoreySystem.Space s, int x, int y) {
        // Four tiles of reach.
        reach(x, y, 256);
        WorldEdit e = null;
        // Layers are tried from top to bottom; a removal edit (type below 0) is passed over and
        // the search goes on to the next layer.
        for (Layer l : new Layer[]{Layer.ROOF, Layer.OBJECT, Layer.STRUCTURE, Layer.FLOOR}) if (e == null && (e = s.changes().covering(x, y, l)) != null && e.type() < 0) e = null;
        if (e == null) throw new IllegalArgumentException("Point at a placed piece to remove it.");
        WorldEdit edit = e; List<int[]> cells = new ArrayList<>();
        // The footprint spreads right by width and upward, to lower y, by height, the same way
        // place builds it; these cells are used to prune map labels.
        for (int yy = 0; yy < edit.kind().height; yy++) for (int xx = 0; xx < edit.kind().width; xx++) cells.add(new int[]{edit.x() + xx, edit.y() - yy});
        Runnable removeStations = s.furniture().prepareRemoval(player, edit.kind(), List.<int[]>of(new int[]{edit.x(), edit.y()}));
        // Stations are cleared, the piece erased and, in survival, its full cost refunded only
        // inside the callback handed to removeSupplies.
        s.sandbox().removeSupplies(player, edit.kind(), List.<int[]>of(new int[]{edit.x(), edit.y()}), () -> {
            removeStations.run(); s.changes().erase(edit);
            if (player.state().mode() == GameMode.SURVIVAL) player.state().give(edit.kind().material, edit.kind().cost);
        });
        // Homes are checked after the removal, so a demolished bed is reported.
        if (!realm && homes.validate(s.changes(), player.storey())) message("Your home bed is gone.");
        notes.pruneRemovedLabels(cells, realm, player.storey(), s.changes());
        audio.play("chop", options.volume() * .3f);
    }

    /** B places the blueprint of the held item at the pointed tile; survival pays its cost. */
    private void place() {
        StoreySystem.Space s = space(); String held = held(); int x = pointedX(), y = pointedY();
        // An empty hand or an item that maps to no BuildType cannot be placed.
        BuildType type = held.isEmpty() ? null : BuildType.material(held);
        if (type == null) throw new IllegalArgumentException("Hold a building piece to place it with B.");
        if (player.carrying()) throw new IllegalArgumentException("Put the sheep down first.");
        reach(x, y, 256);
        // The pointed tile is the anchor; each footprint cell must be free on the piece's layer,
        // and a solid piece may not cover the player's own tile.
        for (int yy = 0; yy < type.height; yy++) for (int xx = 0; xx < type.width; xx++) {
            if (s.changes().covering(x + xx, y - yy, type.layer()) != null) throw new IllegalArgumentException("Something is already built there.");
            if (type.solid() && TerrainCollision.tile(player.x()) == x + xx && TerrainCollision.tile(player.y()) == y - yy) throw new IllegalArgumentException("Step off the spot first.");
        }
        for (int yy = 0; yy < type.height; yy++) for (int xx = 0; xx < type.width; xx++)
            if (!s.changes().removed(x + xx, y - yy) && s.chunks().decoration(x + xx, y - yy) != 0) throw new IllegalArgumentException("Clear the tree or rock there first.");
        WorldEdit bed = s.changes().at(x, y, Layer.FLOOR);
        // Crops need farmland as the floor at the anchor.
        if (type == BuildType.CROP && (bed == null || bed.kind() != BuildType.FARMLAND)) throw new IllegalArgumentException("Plant seeds in a garden bed.");
        // Only floor-layer pieces may go where the anchor's terrain is 0.
        if (type.layer() != Layer.FLOOR && s.chunks().terrain(x, y) == 0) throw new IllegalArgumentException("Fill the water with earth or a bridge first.");
        // The cost is paid after every check has passed, so a refused placement costs nothing.
        if (player.state().mode() == GameMode.SURVIVAL) player.state().consume(type.material, type.cost);
        s.changes().put(new WorldEdit(x, y, type.ordinal(), 0, false));
        s.sandbox().placed(type, x, y);
        message("Placed " + type.label + ".");
    }

    private void cook() {
        StoreySystem.Space s = space(); int x = pointedX(), y = pointedY();
        // The furnace at the pointed tile handles the cooking; its result is shown as the message.
        message(s.furniture().furnace(player, x, y, 0));
    }

    /** F: stations, doors, beds, traders, clues, sheep, then the held sandbox tool or nearby building. */
    private void interact() {
        StoreySystem.Space s = space(); int x = pointedX(), y = pointedY();
        // While carrying, F always puts the sheep down first.
        if (player.carrying()) { drop(); return; }
        // Pieces count only within 192 units (three tiles) of the player; the object layer is
        // tried before the structure layer.
        WorldEdit e = Math.hypot((x + .5) * 64 - player.x(), (y + .5) * 64 - player.y()) > 192 ? null : s.changes().covering(x, y, Layer.OBJECT);
        if (e == null && Math.hypot((x + .5) * 64 - player.x(), (y + .5) * 64 - player.y()) <= 192) e = s.changes().covering(x, y, Layer.STRUCTURE);
        // Removal edits (type below 0) are not interactive.
        if (e != null && e.type() >= 0) {
            if (e.kind() == BuildType.CHEST || e.kind() == BuildType.FURNACE) { stations.open(e.x(), e.y(), e.kind()); return; }
            // The door is replaced by the same piece with its open flag flipped; the sound comes
            // from the old state, so an open door plays door_close.
            if (e.kind().door()) { s.changes().put(new WorldEdit(e.x(), e.y(), e.type(), e.rotation(), !e.open())); audio.play(e.open() ? "door_close" : "door_open", options.volume() * .4f); return; }
            // Homes record the bed's anchor and the current storey; beds in the realm are refused.
            if (e.kind() == BuildType.BED) { if (realm) throw new IllegalArgumentException("Set your home at a bed outside the realm."); homes.set(id(), new HomeBook.Point(e.x(), e.y(), player.storey())); message("Home set. You will wake here."); return; }
        }
        // Traders are found only on storey 0 outside the realm.
        Villagers.Resident resident = !realm && player.storey() == 0 ? s.chunks().generator().villages().near(player.x(), player.y()) : null;
        // A failed trade becomes a message instead of closing the panel.
        if (resident != null) { trade.open(resident, (float) time, offer -> { try { message(Villagers.trade(player.state(), offer)); } catch (RuntimeException failed) { message(failed.getMessage()); } }); return; }
        String held = held();
        if (held.equals("treasure_clue")) {
            // Sites within 768 units that already have a note at their coordinates are skipped, so
            // each clue reveals a new site.
            AdventureSites.Site site = AdventureSites.nearest(s.chunks().generator(), player.x(), player.y(), null, 768,
                    candidate -> notes.all().stream().noneMatch(n -> n.x() == candidate.x() && n.y() == candidate.y()));
            // Each clue adds its own note: the label, numbered from 2 when taken, within MapNotes' 24 characters.
            String name = site.label(); List<String> taken = notes.all().stream().map(n -> n.name().toLowerCase(Locale.ROOT)).toList();
            // Names are compared without case. With "Camp" taken, "Camp 2" is tried next, then
            // "Camp 3"; a 30-character label with n = 2 is cut to 22 characters plus " 2".
            for (int n = 2; taken.contains(name.toLowerCase(Locale.ROOT)); n++) name = site.label().substring(0, Math.min(site.label().length(), 23 - ("" + n).length())) + " " + n;
            notes.put(new MapNotes.Entry(name, site.x(), site.y(), realm, 0, false));
            if (player.state().mode() == GameMode.SURVIVAL) player.state().consume("treasure_clue", 1);
            message("The clue points to a " + site.label() + ". It is marked on your map."); return;
        }
        // Picks the nearest living sheep within 80 units.
        Sheep near = null; double best = 80;
        for (Array<Sheep> herd : s.animals().herds()) for (Sheep a : herd) { double d = Math.hypot(a.x() - player.x(), a.y() - player.y()); if (a.health() > 0 && d < best) { best = d; near = a; } }
        if (near != null && held.equals("leaf")) { near.feed(); if (player.state().mode() == GameMode.SURVIVAL) player.state().consume("leaf", 1); s.animals().saveAll(); message("The sheep trusts you a little more."); return; }
        // Holding a sandbox tool uses the tool instead of lifting the sheep.
        if (near != null && !SandboxSystem.tool(held)) { carried = near; player.carrying(true); player.guard(false); message("Carrying a sheep. F puts it down."); return; }
        // The sandbox gets storeys::space so its tool can reach other storeys.
        message(s.sandbox().use(player, x, y, time, storeys::space));
    }

    /** Puts a carried sheep down in front of the player. */
    private void drop() {
        if (carried == null) return;
        // The sheep goes 40 units ahead in the facing direction, or at the player's own x when it
        // could not stand there.
        double x = player.x() + (player.left() ? -40 : 40);
        if (!space().collision().canStand(x, player.y())) x = player.x();
        // The herds are saved with the sheep at its new place.
        carried.putDown(x, player.y()); carried = null; player.carrying(false); space().animals().saveAll();
    }

    @Override public void transfer(int x, int y, int source, int target, int quantity) {
        var s = space();
        try {
            // DROP turns the stack into a ground drop 72 units in front of the player; TRASH
            // discards it; any other target moves items between slots. Errors show in the station
            // panel.
            if (target == FurnitureManager.DROP) s.furniture().discard(player, x, y, source, quantity, stack -> s.drops().add(stack.item(), stack.count(), player.x() + (player.left() ? -72 : 72), player.y()));
            else if (target == FurnitureManager.TRASH) s.furniture().discard(player, x, y, source, quantity, stack -> {});
            else s.furniture().transfer(player, x, y, source, target, quantity);
        } catch (RuntimeException e) { stations.message(e.getMessage()); }
    }

    /**
     * Saving on pause keeps progress if the application is closed while in the background.
     */
    @Override public void pause() { save(); }
    @Override public void resume() {}
    @Override public void dispose() {
        // finally frees the session and all resources even if saving throws.
        try { save(); } finally { lan.stop(); lan.leave(); menu.dispose(); stations.dispose(); trade.dispose(); audio.dispose(); renderer.dispose(); batch.dispose(); assets.dispose(); }
    }
}
