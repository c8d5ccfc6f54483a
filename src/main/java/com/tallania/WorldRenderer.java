/*
 * Renders one frame of the current space, first in world coordinates with 64 px tiles and then as
 * a HUD in its own screen camera. draw() works out a window of tiles around the camera and paints
 * the ground in it. It then gathers everything that stands (buildings, decorations, village houses
 * and residents, creatures, sheep, drops, fires and the player) as Sprites keyed by a foot y, and
 * sorts them so the farthest back paints first. Roofs, explosives, floating text and the pointer
 * outline follow, and hud() runs last in a separate batch pass. resize() sets scale, width and
 * height, which the HUD, the catalogue grid and catalogueItem() all share, so it must run before
 * clicks are mapped.
 */
package com.tallania;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.animal.Sheep;
import com.tallania.assets.GameAssets;
import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.creature.CreatureManager;
import com.tallania.item.Gear;
import com.tallania.item.ItemCatalog;
import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;
import com.tallania.render.DeathAnimation;
import com.tallania.render.ExplosiveRenderer;
import com.tallania.render.SandboxArt;
import com.tallania.ui.PixelFont;
import com.tallania.world.Chunk;
import com.tallania.world.DecorationType;
import com.tallania.world.Drops;
import com.tallania.world.MapNotes;
import com.tallania.world.StoreySystem;
import com.tallania.world.Villagers;
import com.tallania.world.WorldGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Draws the world plainly with the game's art, back to front, then the HUD. */
final class WorldRenderer implements Disposable {
    /**
     * A deferred draw call paired with the y used for depth order. A larger y means farther back,
     * so that sprite paints earlier.
     */
    private record Sprite(double y, Runnable draw) {}
    /** Grass item per Biome ordinal. */
    private static final String[] GRASS = {"grass", "grass_3", "grass_2", "grass_4", "grass_5"};

    private final GameAssets assets;
    private final BitmapFont font = PixelFont.create();
    private final GlyphLayout layout = new GlyphLayout();
    private final OrthographicCamera hud = new OrthographicCamera();
    /**
     * width and height are in HUD units: window pixels divided by the integer scale. clock only
     * drives the rain streaks.
     */
    private float width = 640, height = 360, scale = 1, clock;

    WorldRenderer(GameAssets assets) {
        this.assets = assets;
        // Nearest filtering keeps the pixel font's glyphs sharp at integer scales.
        font.getRegion().getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    }

    /**
     * The scale is a whole number chosen so the HUD keeps at least 640x360 units. For example,
     * 1920x1080 gives min(3, 3) = 3 and a 640x360 HUD, while a window narrower than 640 gives 0,
     * which is clamped to 1.
     */
    void resize(int w, int h) { scale = Math.max(1, Math.min(w / 640, h / 360)); width = Math.max(1, w) / scale; height = Math.max(1, h) / scale; hud.setToOrtho(false, width, height); }

    void draw(SpriteBatch batch, TallaniaGame game, OrthographicCamera camera) {
        // The clock advances a fixed 1/60 per call, not by real elapsed time.
        clock += 1 / 60f;
        StoreySystem.Space s = game.space(); WorldGenerator g = s.chunks().generator(); Player p = game.player;
        // Tile columns cover the camera's edges plus one spare tile on each side. For example, a
        // camera at x 640 with a 1280-wide viewport gives x0 = 0 - 1 = -1 and x1 = 20 + 1 = 21.
        int x0 = (int) Math.floor((camera.position.x - camera.viewportWidth / 2) / 64) - 1, x1 = (int) Math.ceil((camera.position.x + camera.viewportWidth / 2) / 64) + 1;
        // Rows get 3 extra below and 4 above, so tall things whose anchor tile lies just off
        // screen are still drawn.
        int y0 = (int) Math.floor((camera.position.y - camera.viewportHeight / 2) / 64) - 3, y1 = (int) Math.ceil((camera.position.y + camera.viewportHeight / 2) / 64) + 4;
        batch.setProjectionMatrix(camera.combined); batch.begin(); batch.setColor(Color.WHITE);
        // Ground goes down first, from the top row to the bottom, so every later pass paints over
        // it.
        for (int y = y1; y >= y0; y--) for (int x = x0; x <= x1; x++) ground(batch, s, g, x, y);
        List<Sprite> sprites = new ArrayList<>();
        // A second pass over the same window collects build edits per layer and each tile's
        // decoration.
        for (int y = y1; y >= y0; y--) for (int x = x0; x <= x1; x++) {
            // These are effectively final copies of the loop variables, which the decoration
            // lambda needs to capture.
            int tx = x, ty = y;
            for (Layer l : Layer.values()) {
                WorldEdit e = s.changes().at(x, y, l);
                // Roofs are skipped here because they are drawn after all sprites. Standing builds
                // are sorted by their bottom row, y*64 - (height-1)*64, which matches where
                // build() places them.
                if (e == null || e.type() < 0 || l == Layer.ROOF) continue;
                // Floors, ladders, crops and traps lie flat under everything that stands.
                if (l == Layer.FLOOR) assets.buildingArt.draw(batch, e, x * 64, y * 64, mask(s, e));
                else if (e.kind() == BuildType.MINE_SHAFT || e.kind().sandboxSprite() >= 0 && !e.kind().solid()) build(batch, s, e, game.time);
                else sprites.add(new Sprite(y * 64 - (e.kind().height - 1) * 64, () -> build(batch, s, e, game.time)));
            }
            // A removed tile hides its generated decoration. Id 0 means none, and ids count from
            // 1, which is why the lookup below uses ALL[id - 1].
            byte id = s.changes().removed(x, y) ? 0 : s.chunks().decoration(x, y);
            if (id > 0) sprites.add(new Sprite(y * 64 + 32, () -> decoration(batch, DecorationType.ALL[id - 1], tx, ty, game.time)));
        }
        // Villages appear only on the surface at storey 0.
        if (!g.underground() && g.storey() == 0) {
            Villagers v = g.villages();
            // The house query reaches 2 tiles further west and north than the view, so houses
            // anchored just outside it still show. Each house sorts at its bottom edge,
            // (h.y-1)*64.
            for (Villagers.House h : v.houses(x0 - 2, y0, x1, y1 + 2)) sprites.add(new Sprite((h.y() - 1) * 64, () -> {
                TextureRegion r = assets.houses[h.style()]; batch.draw(r, h.x() * 64 + 64 - r.getRegionWidth() / 2f, (h.y() - 1) * 64); }));
            for (Villagers.Resident r : v.residents(x0, y0, x1, y1)) sprites.add(new Sprite(r.y(), () -> {
                // A resident's look is picked by role ordinal modulo the number of appearances.
                // The 192 px frame is shifted 96 left to centre it and 64 down to put the feet on
                // r.y.
                batch.draw(assets.pawnFrame(Appearance.ALL[r.role().ordinal() % Appearance.ALL.length], false, false, (float) game.time), (float) r.x() - 96, (float) r.y() - 64);
                text(batch, Villagers.name(r.role()), (float) r.x(), (float) r.y() + 70, new Color(1, .95f, .7f, 1)); }));
        }
        // Creatures, drops and residents sort by their exact pixel y. Fires sort at their tile row
        // plus 8.
        for (Creature c : s.creatures().all()) sprites.add(new Sprite(c.y, () -> creature(batch, c)));
        // The carried sheep is left out here because player() draws it on top of the player.
        for (Array<Sheep> herd : s.animals().herds()) for (Sheep a : herd) if (a != game.carried) sprites.add(new Sprite(a.y(), () -> sheep(batch, a, a.x(), a.y())));
        // Drops bob up and down by 3 px at a rate set by their age.
        for (Drops.Drop d : s.drops().all()) sprites.add(new Sprite(d.y(), () -> batch.draw(assets.itemIcon(d.item()), (float) d.x() - 12, (float) (d.y() - 12 + 3 * Math.sin(d.age() * 4)), 24, 24)));
        for (var f : s.fires().snapshots()) sprites.add(new Sprite(f.y() * 64 + 8, () -> batch.draw(assets.expeditionArt.wildfire.getKeyFrame(f.age(), true), f.x() * 64 - 16, f.y() * 64, 96, 96)));
        sprites.add(new Sprite(p.y(), () -> player(batch, game, p)));
        // Sorting in descending y paints the northern things first. For example, a creature at y
        // 300 is drawn before a player at y 200 and so appears behind them.
        sprites.sort(Comparator.comparingDouble(sp -> -sp.y));
        for (Sprite sp : sprites) sp.draw.run();
        for (int y = y1; y >= y0; y--) for (int x = x0; x <= x1; x++) {
            WorldEdit roof = s.changes().at(x, y, Layer.ROOF);
            if (roof == null) continue;
            // Every roof in view fades to 35% alpha whenever any roof covers the player's tile, so
            // a whole building opens up at once.
            batch.setColor(1, 1, 1, s.changes().covering((int) Math.floor(p.x() / 64), (int) Math.floor(p.y() / 64), Layer.ROOF) != null ? .35f : 1);
            assets.buildingArt.draw(batch, roof, x * 64, y * 64, mask(s, roof)); batch.setColor(Color.WHITE);
        }
        // Explosives, bomb aiming and text come after the roofs so they are never hidden by them.
        ExplosiveRenderer.draw(batch, assets, s.sandbox().explosives.snapshots(), 0, 0);
        if (game.held().equals("mining_bomb")) ExplosiveRenderer.aim(batch, assets, p, s.collision(), game.pointerX, game.pointerY, 0, 0);
        // Feedback text rises 30 px per unit of age and fades out completely by age 1.
        for (CreatureManager.Feedback f : s.creatures().feedbacks()) text(batch, f.text(), (float) f.x(), (float) f.y() + 60 + f.age() * 30, new Color(1, .9f, .5f, Math.max(0, 1 - f.age())));
        var speech = game.audio.speech();
        if (speech.remaining() > 0) text(batch, speech.text(), (float) speech.x(), (float) speech.y(), Color.WHITE);
        // The pointed tile is outlined with four 2 px strips at 25% alpha.
        batch.setColor(1, 1, 1, .25f); batch.draw(assets.pixel, game.pointedX() * 64, game.pointedY() * 64, 64, 2); batch.draw(assets.pixel, game.pointedX() * 64, game.pointedY() * 64 + 62, 64, 2);
        batch.draw(assets.pixel, game.pointedX() * 64, game.pointedY() * 64, 2, 64); batch.draw(assets.pixel, game.pointedX() * 64 + 62, game.pointedY() * 64, 2, 64);
        batch.setColor(Color.WHITE); batch.end();
        // The HUD runs after end() because it begins its own batch with the screen camera.
        hud(batch, game, s);
    }

    /**
     * Chunks are 32x32 tiles, and i is the row-major index of the tile inside its chunk. Nothing
     * is drawn above ground level or where the chunk is not loaded.
     */
    private void ground(SpriteBatch batch, StoreySystem.Space s, WorldGenerator g, int x, int y) {
        Chunk c = s.chunks().get(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
        if (c == null || g.storey() > 0) return;
        // Terrain 0 means water on the surface and lava underground.
        int i = Math.floorMod(y, 32) * 32 + Math.floorMod(x, 32); boolean water = s.chunks().terrain(x, y) == 0;
        // Underground floor tiles pick one of 4 variants from the low two bits of the tile hash.
        // Below ground, caves use 16 variants.
        if (g.underground()) { batch.draw(water ? assets.realmArt.lava : assets.realmArt.floors[(int) (g.hash(x, y, 5) & 3)], x * 64, y * 64, 64, 64); return; }
        if (g.storey() < 0) { batch.draw(assets.expeditionArt.cave((int) (g.hash(x, y, 5) & 15)), x * 64, y * 64, 64, 64); return; }
        // Water is always painted first, so land tiles drawn over it keep water showing at their
        // edges.
        batch.draw(assets.water, x * 64, y * 64, 64, 64);
        if (water) return;
        // Lowland shows its biome's grass; the other landforms their recoloured tiles, edged by land neighbours.
        if (c.landforms[i] == 0) batch.draw(assets.itemIcon(GRASS[c.biomes[i]]), x * 64, y * 64, 64, 64);
        else {
            // Mask bits mark which neighbours are land: 1 north, 2 east, 4 south, 8 west. For
            // example, land to the north and west only gives 1|8 = 9.
            int style = c.landforms[i], mask = (land(s, x, y + 1) ? 1 : 0) | (land(s, x + 1, y) ? 2 : 0) | (land(s, x, y - 1) ? 4 : 0) | (land(s, x - 1, y) ? 8 : 0);
            // Each quarter q is a 32 px cell: q&1 picks the column and q>>1 picks the row.
            for (int q = 0; q < 4; q++) batch.draw(assets.landscapeArt.quarters[style][mask][q], x * 64 + (q & 1) * 32, y * 64 + (q >> 1) * 32, 32, 32);
        }
        // Adding 3 before the second % 3 keeps the index between 0 and 2 even when the hash is
        // negative.
        if (c.cliffs[i]) batch.draw(assets.landscapeArt.cliff[(int) (g.hash(x, y, 6) % 3 + 3) % 3], x * 64, y * 64, 64, 64);
        else if (c.plateaus[i] > 0) {
            // Plateaus use the same four neighbour bits, but they test for raised neighbours
            // instead of land.
            int high = (plateau(s, x, y + 1) ? 1 : 0) | (plateau(s, x + 1, y) ? 2 : 0) | (plateau(s, x, y - 1) ? 4 : 0) | (plateau(s, x - 1, y) ? 8 : 0);
            for (int q = 0; q < 4; q++) batch.draw(assets.landscapeArt.raised[high][q], x * 64 + (q & 1) * 32, y * 64 + (q >> 1) * 32, 32, 32);
        }
    }
    private static boolean land(StoreySystem.Space s, int x, int y) { return s.chunks().terrain(x, y) != 0; }
    /**
     * A tile in an unloaded chunk counts as not raised.
     */
    private static boolean plateau(StoreySystem.Space s, int x, int y) {
        Chunk c = s.chunks().get(Math.floorDiv(x, 32), Math.floorDiv(y, 32));
        return c != null && c.plateaus[Math.floorMod(y, 32) * 32 + Math.floorMod(x, 32)] > 0;
    }
    /** Same-kind neighbours: 1 east, 2 west, 4 north, 8 south. */
    private static int mask(StoreySystem.Space s, WorldEdit e) {
        int m = 0, b = 1;
        // A neighbour counts only when it sits on the same layer and has an equal type(). For
        // example, a wall with matching walls east and north gets 1|4 = 5.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) { WorldEdit n = s.changes().at(e.x() + d[0], e.y() + d[1], e.layer()); if (n != null && n.type() == e.type()) m |= b; b <<= 1; }
        return m;
    }

    private void build(SpriteBatch batch, StoreySystem.Space s, WorldEdit e, double time) {
        // The edit's anchor is its top row, so y is the bottom edge. For example, height 2 at e.y
        // 10 draws from 9*64 = 576.
        BuildType k = e.kind(); float x = e.x() * 64, y = (e.y() - k.height + 1) * 64;
        // Decoration builds reuse decoration(), and other builds pick art by kind. Only walls get
        // a neighbour mask.
        if (k.decoration() != null) decoration(batch, k.decoration(), e.x(), e.y(), time);
        else if (k == BuildType.MINE_SHAFT) batch.draw(assets.expeditionArt.shaft(e.rotation() == 1), x - 16, y - 16, 96, 96);
        else if (k.house()) { TextureRegion r = assets.houses[k == BuildType.SHELTER ? 0 : 1]; batch.draw(r, x + 64 - r.getRegionWidth() / 2f, y); }
        else if (k == BuildType.TOWER) batch.draw(assets.buildingArt.sandbox.frame(SandboxArt.item("archer_tower")), x, y, k.width * 64, k.height * 64);
        else assets.buildingArt.draw(batch, e, x, y, k.wall() ? mask(s, e) : 0);
        // The campfire's animated flame is drawn over its base art.
        if (k == BuildType.CAMPFIRE) batch.draw(assets.expeditionArt.campfire.getKeyFrame((float) time, true), x - 16, y, 96, 96);
    }

    private void decoration(SpriteBatch batch, DecorationType d, int x, int y, double time) {
        // The art is centred horizontally on the tile and lowered by height minus footY from the
        // tile centre. Every instance shares one looping clock.
        batch.draw(assets.decorations[d.ordinal()].getKeyFrame((float) time, true), (x + .5f) * 64 - d.width / 2f, (y + .5f) * 64 - (d.height - d.footY));
    }

    private void creature(SpriteBatch batch, Creature c) {
        // Bosses draw at twice the region size.
        TextureRegion r = assets.creatures[c.kind.ordinal()]; float size = c.boss() ? 2 : 1, w = r.getRegionWidth() * size, h = r.getRegionHeight() * size;
        // Tints are checked in order: dead grey, then burning orange, then red for state 2.
        batch.setColor(c.health <= 0 ? new Color(.4f, .4f, .4f, .6f) : c.burning ? new Color(1, .55f, .3f, 1) : c.state == 2 ? new Color(1, .5f, .5f, 1) : Color.WHITE);
        batch.draw(r, (float) c.x - w / 2, (float) c.y - 8, w, h); batch.setColor(Color.WHITE);
        // The boss bar is 80 px wide and fills one pixel per health point, so any health above 80
        // shows as a full bar.
        if (c.boss() && c.health > 0) { batch.setColor(.2f, 0, 0, .8f); batch.draw(assets.pixel, (float) c.x - 40, (float) c.y + h, 80, 6); batch.setColor(.9f, .2f, .2f, 1); batch.draw(assets.pixel, (float) c.x - 40, (float) c.y + h, Math.min(80, c.health), 6); batch.setColor(Color.WHITE); }
    }

    private void sheep(SpriteBatch batch, Sheep a, double x, double y) {
        TextureRegion r = a.frame(assets);
        // A dead sheep fades out over its first second of deathTime.
        batch.setColor(a.health() <= 0 ? new Color(1, 1, 1, Math.max(0, 1 - a.deathTime())) : a.hurtVisible() ? new Color(1, .5f, .5f, 1) : Color.WHITE);
        // The sheep is centred on x, with a quarter of its height below y.
        batch.draw(r, (float) x - r.getRegionWidth() / 2f, (float) y - r.getRegionHeight() / 4f); batch.setColor(Color.WHITE);
    }

    private void player(SpriteBatch batch, TallaniaGame game, Player p) {
        // The 192x192 frame is shifted so p.x, p.y falls at the point 96, 64 inside it.
        float x = (float) p.x() - 96, y = (float) p.y() - 64;
        if (game.deathAge >= 0) {
            batch.setColor(1, 1, 1, DeathAnimation.alpha(game.deathAge));
            // The death frame rotates about 96, 64 inside the frame, which is the player's
            // position. The tilt is mirrored when facing left.
            batch.draw(p.frame(assets), x, y, 96, 64, 192, 192, 1, 1, (p.left() ? -1 : 1) * DeathAnimation.tilt(game.deathAge));
            batch.setColor(Color.WHITE); return;
        }
        batch.setColor(p.hurtVisible() ? new Color(1, .45f, .45f, 1) : p.dodging() ? new Color(1, 1, 1, .6f) : Color.WHITE);
        batch.draw(p.frame(assets), x, y);
        if (p.carryPose().visible()) {
            // The carried sheep is raised by the pose's support height plus the carry offset. The
            // hands are drawn after it so they hold it in front.
            if (game.carried != null) sheep(batch, game.carried, p.x(), p.y() + assets.pawnPoses.support(p.appearance(), p.walking(), p.animationTime()) + p.carryPose().offset());
            batch.draw(assets.pawnPoses.hands(p.appearance(), p.walking(), p.left(), p.animationTime()), x, y + p.carryPose().offset() + 34);
        }
        // The slash frame time counts up from 0.42 minus the attack time remaining, and it shows
        // only when the held item is a sword.
        if (p.attackRemaining() > 0 && Gear.sword(game.held())) batch.draw(assets.pawnPoses.slash(p.attackAlternate(), p.left(), .42f - p.attackRemaining()), x, y);
        if (p.guarding()) { batch.setColor(.7f, .85f, 1, .5f); batch.draw(assets.itemIcon("shield"), (float) p.x() + (p.left() ? -40 : 8), (float) p.y() + 8, 32, 32); }
        batch.setColor(Color.WHITE);
    }

    private void text(SpriteBatch batch, String text, float x, float y, Color color) {
        // Text is centred on x and rounded to whole pixels.
        font.setColor(color); layout.setText(font, text); font.draw(batch, layout, Math.round(x - layout.width / 2), Math.round(y));
    }

    private void hud(SpriteBatch batch, TallaniaGame game, StoreySystem.Space s) {
        Player p = game.player; PlayerState state = p.state(); boolean night = CreatureManager.night(game.time);
        batch.setProjectionMatrix(hud.combined); batch.begin();
        // Being underground or below ground dims the screen by 0.3. Otherwise, night dims it by
        // 0.45.
        float shade = s.chunks().generator().underground() || p.storey() < 0 ? .3f : night ? .45f : 0;
        if (shade > 0) { batch.setColor(.02f, .03f, .12f, shade); batch.draw(assets.pixel, 0, 0, width, height); }
        if (game.rain > 0) { batch.setColor(.55f, .6f, .75f, .18f * game.rain); batch.draw(assets.pixel, 0, 0, width, height);
            // The number of streaks is 90 times the rain amount. Each streak is spread by i*97 and
            // i*53 and moves with the clock, wrapping modulo the HUD size.
            batch.setColor(.75f, .8f, 1, .5f); for (int i = 0; i < 90 * game.rain; i++) batch.draw(assets.pixel, (i * 97 + clock * 60) % width, (height - (i * 53 + clock * 500) % height), 1, 7); }
        batch.setColor(Color.WHITE);
        // Each slot takes 44 units, so SLOTS*22 is half the hotbar width, which centres the
        // hotbar.
        float left = width / 2 - PlayerState.SLOTS * 22;
        for (int i = 0; i < PlayerState.SLOTS; i++) {
            (i == state.selected() ? assets.ui.pressed : assets.ui.slot).draw(batch, left + i * 44, 6, 40, 40);
            PlayerState.Stack stack = state.slot(i);
            // Icons are scaled so their longer side is 28 units. Stack counts show only above 1.
            if (!stack.empty()) { TextureRegion icon = assets.itemIcon(stack.item()); float f = 28f / Math.max(icon.getRegionWidth(), icon.getRegionHeight());
                batch.draw(icon, left + i * 44 + 20 - icon.getRegionWidth() * f / 2, 26 - icon.getRegionHeight() * f / 2, icon.getRegionWidth() * f, icon.getRegionHeight() * f);
                if (stack.count() > 1) { font.setColor(Color.WHITE); font.draw(batch, "" + stack.count(), left + i * 44 + 24, 20); } }
            // The slot number labels count from 1.
            font.setColor(.7f, .7f, .7f, 1); font.draw(batch, "" + (i + 1), left + i * 44 + 4, 43);
        }
        // Health sits at the hotbar's left edge, and hunger is right-aligned to its end.
        if (state.mode() == GameMode.SURVIVAL) { bar(batch, left, 52, state.health(), new Color(.85f, .2f, .2f, 1)); bar(batch, left + PlayerState.SLOTS * 44 - 180, 52, state.hunger(), new Color(.85f, .6f, .2f, 1)); }
        String held = game.held();
        if (!held.isEmpty()) { String hint = ItemCatalog.find(held).label() + (Gear.hint(held).isEmpty() ? "" : " - " + Gear.hint(held)); font.setColor(Color.WHITE); font.draw(batch, hint, left, 82); }
        font.setColor(.85f, .85f, .85f, 1);
        // Day 1 starts at time 0. The mode name is shown capitalised, so SURVIVAL becomes
        // "Survival".
        font.draw(batch, "Day " + (int) (game.time / CreatureManager.DAY + 1) + (night ? " | Night" : "") + (game.realm ? " | Rift realm" : p.storey() != 0 ? " | Storey " + p.storey() : "") + " | " + state.mode().name().charAt(0) + state.mode().name().substring(1).toLowerCase(Locale.ROOT), 8, height - 8);
        int row = 0;
        for (MapNotes.Entry e : game.notes.nearest(p.x(), p.y(), game.realm, p.storey(), 3)) {
            double dx = (e.x() + .5) * 64 - p.x(), dy = (e.y() + .5) * 64 - p.y();
            // Each letter is used when its axis leads by more than half the other axis. For
            // example, dx 100, dy 100 gives "NE", and dx 100, dy 20 gives "E".
            String dir = (dy > Math.abs(dx) / 2 ? "N" : dy < -Math.abs(dx) / 2 ? "S" : "") + (dx > Math.abs(dy) / 2 ? "E" : dx < -Math.abs(dy) / 2 ? "W" : "");
            // Distance is shown in whole tiles, truncated toward zero.
            font.draw(batch, e.name() + ": " + (int) (Math.hypot(dx, dy) / 64) + " tiles " + dir, 8, height - 26 - 16 * row++);
        }
        // The message wraps to width - 40 and fades out during its last second.
        if (game.messageTime > 0) { font.setColor(1, 1, .8f, Math.min(1, game.messageTime)); layout.setText(font, game.message, font.getColor(), width - 40, 1, true); font.draw(batch, layout, 20, height - 60); }
        if (game.catalogue) catalogue(batch);
        font.setColor(Color.WHITE); batch.setColor(Color.WHITE); batch.end();
    }

    private void bar(SpriteBatch batch, float x, float y, double value, Color color) {
        batch.setColor(.1f, .1f, .1f, .8f); batch.draw(assets.pixel, x, y, 180, 8);
        // A full bar is 178 px at value 20. For example, value 10 fills 89 px.
        batch.setColor(color); batch.draw(assets.pixel, x + 1, y + 1, (float) (178 * value / 20), 6); batch.setColor(Color.WHITE);
    }

    /** The creative catalogue: every item in a grid; a click gives one to the selected slot. */
    private void catalogue(SpriteBatch batch) {
        // Cells are 30 units wide in 14 columns, so the grid's left edge is width/2 - 210.
        List<String> ids = ItemCatalog.ids(); int columns = 14;
        batch.setColor(0, 0, 0, .6f); batch.draw(assets.pixel, 0, 0, width, height); batch.setColor(Color.WHITE);
        // Rows are counted as ids.size()/14 + 1, which adds an empty row when the count is an
        // exact multiple of 14.
        assets.ui.table.draw(batch, width / 2 - columns * 15 - 12, height - 72 - (ids.size() / columns + 1) * 30 - 12, columns * 30 + 24, (ids.size() / columns + 1) * 30 + 44);
        font.setColor(Color.WHITE); font.draw(batch, "Item catalogue - click an item | E close", width / 2 - columns * 15, height - 52);
        for (int i = 0; i < ids.size(); i++) { TextureRegion icon = assets.itemIcon(ids.get(i)); float f = 24f / Math.max(icon.getRegionWidth(), icon.getRegionHeight());
            batch.draw(icon, width / 2 - columns * 15 + i % columns * 30 + 15 - icon.getRegionWidth() * f / 2, height - 72 - (i / columns + 1) * 30 + 15 - icon.getRegionHeight() * f / 2, icon.getRegionWidth() * f, icon.getRegionHeight() * f); }
    }

    String catalogueItem(int screenX, int screenY) {
        // Screen pixels are divided by scale, and y is measured downward from the grid's top at
        // height - 72. For example, with width 640, height 360 and scale 1, a click at 145, 90
        // gives x 35, y 18.
        float x = screenX / scale - (width / 2 - 14 * 15), y = height - 72 - (height - screenY / scale);
        // Continuing the example, x 35 and y 18 give column 1 in row 0, so the index is 1.
        int column = (int) Math.floor(x / 30), index = (int) Math.floor(y / 30) * 14 + column;
        // Clicks left of the grid, above it, beyond column 13 or past the last item give null.
        return x < 0 || y < 0 || column >= 14 || index >= ItemCatalog.ids().size() ? null : ItemCatalog.ids().get(index);
    }

    /**
     * Only the font belongs to this renderer. The assets are used here but not freed here.
     */
    @Override public void dispose() { font.dispose(); }
}
