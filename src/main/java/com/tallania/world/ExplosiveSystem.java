/*
 * Simulates thrown dynamite charges for one room. throwAt creates a charge, and update steps it in
 * small substeps until FUSE runs out. explode then clears decorations and builds in range, drops
 * their contents, hurts creatures, animals and survival players, and moves stuck players. Live
 * charges are saved under "charges" and reloaded by the four-argument constructor.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

public final class ExplosiveSystem {
    /**
     * FUSE is seconds until the blast, RADIUS is blast reach in world units (tiles are 64 units
     * wide), and MAX_THROW is the longest aim distance used.
     */
    public static final float FUSE = 2.1f, RADIUS = 158f, MAX_THROW = 384f;
    private final StoreySystem.Space room;
    private final Function<WorldEdit, Map<String, Integer>> supplies;

    public record Effect(long id, double x, double y, float height, float angle, float age, int type) {
        public Effect {
            // Any non-finite or out-of-range field is rejected; type may only be 0, 1 or 2.
            if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) > 1.28e11 || Math.abs(y) > 1.28e11
                    || !Float.isFinite(height) || height < 0 || height > 256 || !Float.isFinite(angle)
                    || Math.abs(angle) > 10_000 || !Float.isFinite(age) || age < 0 || age > 10 || type < 0 || type > 2)
                throw new IllegalArgumentException("Invalid explosive effect");
        }
    }

    /**
     * type 0 is a live charge, 1 has exploded and 2 has fizzled. Charges with a non-zero type only
     * age until update removes them.
     */
    private static final class Charge {
        long id;
        Player owner;
        double x, y, vx, vy;
        /**
         * Starting 16 up with upward speed 235 under update's gravity of 700 gives a first landing
         * after about 0.734 s.
         */
        float height = 16, vz = 235, age, angle;
        int type;

        Effect snapshot() {
            return new Effect(id, x, y, height, angle, age, type);
        }
    }

    private final List<Charge> charges = new ArrayList<>();
    /**
     * Returned by snapshots only while there are no local charges.
     */
    private List<Effect> replicas = List.of();
    private final IdentityHashMap<Player, Float> cooldown = new IdentityHashMap<>();
    private long next;
    private WorldStore store;
    private String world;
    private float saveTimer;

    public ExplosiveSystem(StoreySystem.Space r, Function<WorldEdit, Map<String, Integer>> supplies) {
        this.room = r;
        this.supplies = supplies;
    }

    public ExplosiveSystem(StoreySystem.Space r, Function<WorldEdit, Map<String, Integer>> supplies, WorldStore store,
            String world) {
        this(r, supplies);
        this.store = store;
        this.world = world;
        if (store == null)
            return;
        // An empty property set means nothing was saved.
        var data = store.extra(world, 0, 0, "charges");
        if (data.isEmpty())
            return;
        if (!"1".equals(data.getProperty("version")))
            throw new IllegalStateException("Unsupported charge save");
        // A missing or malformed field throws from its parse call, so a damaged save aborts
        // construction.
        int count = Integer.parseInt(data.getProperty("count"));
        if (count < 0 || count > 32)
            throw new IllegalStateException("Invalid charge count");
        for (int i = 0; i < count; i++) {
            String p = i + ".";
            Charge c = new Charge();
            // Ids are not saved, so reloaded charges are renumbered; owner stays null and type
            // stays 0.
            c.id = ++next;
            c.x = Double.parseDouble(data.getProperty(p + "x"));
            c.y = Double.parseDouble(data.getProperty(p + "y"));
            c.vx = Double.parseDouble(data.getProperty(p + "vx"));
            c.vy = Double.parseDouble(data.getProperty(p + "vy"));
            c.height = Float.parseFloat(data.getProperty(p + "height"));
            c.vz = Float.parseFloat(data.getProperty(p + "vz"));
            c.age = Float.parseFloat(data.getProperty(p + "age"));
            c.angle = Float.parseFloat(data.getProperty(p + "angle"));
            // Runs Effect's range checks on position, height, angle and age.
            c.snapshot();
            // The speed limits cover the fastest possible throw, 384 / 0.735 ≈ 522.
            if (!Double.isFinite(c.vx) || !Double.isFinite(c.vy) || Math.abs(c.vx) > 600 || Math.abs(c.vy) > 600
                    || !Float.isFinite(c.vz) || Math.abs(c.vz) > 500 || c.age > FUSE)
                throw new IllegalStateException("Invalid charge physics");
            charges.add(c);
        }
    }

    public void save() {
        if (store == null)
            return;
        var data = new Properties();
        data.setProperty("version", "1");
        // Only live charges are written, so exploded and fizzled ones are not restored.
        var live = charges.stream().filter(c -> c.type == 0).toList();
        data.setProperty("count", "" + live.size());
        for (int i = 0; i < live.size(); i++) {
            Charge c = live.get(i);
            String p = i + ".";
            data.setProperty(p + "x", "" + c.x);
            data.setProperty(p + "y", "" + c.y);
            data.setProperty(p + "vx", "" + c.vx);
            data.setProperty(p + "vy", "" + c.vy);
            data.setProperty(p + "height", "" + c.height);
            data.setProperty(p + "vz", "" + c.vz);
            data.setProperty(p + "age", "" + c.age);
            data.setProperty(p + "angle", "" + c.angle);
        }
        store.saveExtra(world, 0, 0, data, "charges");
    }

    public void throwAt(Player p, double tx, double ty) {
        if (!Double.isFinite(tx) || !Double.isFinite(ty))
            throw new IllegalArgumentException("Invalid aim");
        if (p.carrying())
            throw new IllegalArgumentException("Put the sheep down first.");
        if (!p.state().slot(p.state().selected()).item().equals("mining_bomb"))
            throw new IllegalArgumentException("Select dynamite first.");
        if (charges.size() >= 32)
            throw new IllegalArgumentException("Too many active charges.");
        // A throw during cooldown is ignored without error, after the checks above.
        if (cooldown.getOrDefault(p, 0f) > 0)
            return;
        // speed is a scale factor, not a velocity. Aiming 768 away gives 0.5, so the charge
        // targets 384 units along the same line.
        double dx = tx - p.x(), dy = ty - p.y(), d = Math.hypot(dx, dy), speed = d > MAX_THROW ? MAX_THROW / d : 1;
        Charge c = new Charge();
        c.id = ++next;
        c.owner = p;
        c.x = p.x();
        c.y = p.y();
        // Dividing by 0.735, close to the first airtime, puts the first landing near the aim
        // point; a 200-unit aim gives vx ≈ 272.
        c.vx = dx * speed / 0.735;
        c.vy = dy * speed / 0.735;
        if (p.state().mode() == GameMode.SURVIVAL)
            p.state().consume("mining_bomb", 1);
        charges.add(c);
        cooldown.put(p, .45f);
        p.attack(tx);
        save();
    }

    public List<Effect> snapshots() {
        return charges.isEmpty() ? replicas : charges.stream().map(Charge::snapshot).toList();
    }

    public void replicated(List<Effect> effects) {
        replicas = List.copyOf(effects);
    }

    public void update(float dt, Collection<Player> players) {
        // Cooldowns count down and are removed at zero.
        cooldown.replaceAll((p, v) -> Math.max(0, v - dt));
        cooldown.entrySet().removeIf(e -> e.getValue() == 0);
        for (Charge c : charges) {
            if (c.type != 0) {
                c.age += dt;
                continue;
            }
            float left = dt;
            while (left > 0 && c.type == 0) {
                // Each substep lasts at most 1/120 s, so a 0.05 s frame runs about six steps.
                float d = Math.min(left, 1f / 120f);
                left -= d;
                c.age += d;
                double nx = c.x + c.vx * d, ny = c.y + c.vy * d;
                // Each axis is tested on its own, so a charge slides along walls. A blocked axis
                // reverses and keeps 22 % of its speed, and the y test uses the already updated x.
                if (room.collision().canStand(nx, c.y, true))
                    c.x = nx;
                else
                    c.vx *= -.22;
                if (room.collision().canStand(c.x, ny, true))
                    c.y = ny;
                else
                    c.vy *= -.22;
                if (c.height > 0 || c.vz > 0) {
                    c.vz -= 700 * d;
                    c.height = Math.max(0, c.height + c.vz * d);
                    if (c.height == 0 && c.vz < 0) {
                        // A landing rebounds with 16 % of the impact speed and cuts horizontal
                        // speed to 32 %; rebounds under 24 stop. The first impact of about 279
                        // gives a rebound near 45.
                        c.vz = -c.vz * .16f;
                        if (c.vz < 24)
                            c.vz = 0;
                        c.vx *= .32;
                        c.vy *= .32;
                    }
                    c.angle += d * 540;
                } else {
                    // Friction on the ground leaves 0.2 % of the speed after one second, about
                    // 0.95 per substep.
                    c.vx *= Math.pow(.002, d);
                    c.vy *= Math.pow(.002, d);
                }
                // Touching ground on terrain value 0 turns the charge into a fizzle. The loop then
                // ends because type is no longer 0.
                if (c.height == 0 && room.chunks().terrain(TerrainCollision.tile(c.x), TerrainCollision.tile(c.y)) == 0) {
                    c.type = 2;
                    c.age = 0;
                    room.creatures().feedback(c.x, c.y, "FIZZLE");
                    continue;
                }
                // The fuse counts both flight and rest time. age is reset so the aftermath timer
                // starts from zero.
                if (c.age >= FUSE) {
                    explode(c, players);
                    c.type = 1;
                    c.age = 0;
                    c.height = 0;
                    save();
                }
            }
        }
        boolean removed = charges.removeIf(c -> c.type != 0 && c.age > .84f);
        saveTimer += dt;
        // Saves after a removal, or every 0.25 s while charges exist. The timer keeps running
        // while there are no charges, so the first update after a throw may save at once.
        if (removed || !charges.isEmpty() && saveTimer >= .25f) {
            save();
            saveTimer = 0;
        }
    }

    private void drop(String item, int count, double x, double y) {
        if (count <= 0)
            return;
        // Stacks are capped at 64 items.
        room.drops().add(item, Math.min(64, count), x, y);
    }

    private void explode(Charge c, Collection<Player> players) {
        // Scans a 7 × 7 tile square, but only tiles with centres within RADIUS (about 2.5 tiles)
        // are affected. changed counts cleared decorations and builds.
        int cx = TerrainCollision.tile(c.x), cy = TerrainCollision.tile(c.y), changed = 0;
        var builds = new LinkedHashSet<WorldEdit>();
        for (int ty = cy - 3; ty <= cy + 3; ty++)
            for (int tx = cx - 3; tx <= cx + 3; tx++) {
                double d = Math.hypot((tx + .5) * 64 - c.x, (ty + .5) * 64 - c.y);
                if (d > RADIUS)
                    continue;
                // A decoration already marked removed is skipped, so it drops loot only once.
                if (!room.changes().removed(tx, ty)) {
                    int decoration = room.chunks().decoration(tx, ty);
                    if (decoration > 0) {
                        room.changes().put(new WorldEdit(tx, ty, -1, 0, false));
                        // Ids 1–4 drop wood and 5–8 drop leaf. Higher ids drop riftstone
                        // underground, iron ore in cave generators when the tile's random value is
                        // below 0.35, and otherwise stone.
                        String drop = decoration <= 4 ? "wood"
                                : decoration <= 8 ? "leaf"
                                        : room.chunks().generator().underground() ? "riftstone"
                                                : room.chunks().generator().caves()
                                                        && room.chunks().generator().random(tx, ty, 621) < .35
                                                                ? "iron_ore"
                                                                : "stone";
                        drop(drop, 2, (tx + .5) * 64, (ty + .5) * 64);
                        changed++;
                    }
                }
                for (Layer l : Layer.values()) {
                    var e = room.changes().covering(tx, ty, l);
                    if (e == null || e.type() < 0 || e.kind() == BuildType.MINE_SHAFT)
                        continue;
                    // Stone walls, brick walls and towers break only within about 103 units, 65 %
                    // of RADIUS. The set stores each edit once even when it covers several tiles.
                    boolean heavy = e.kind() == BuildType.STONE_WALL || e.kind() == BuildType.BRICK_WALL
                            || e.kind() == BuildType.TOWER;
                    if (!heavy || d < RADIUS * .65)
                        builds.add(e);
                }
            }
        for (var e : builds) {
            double ex = (e.x() + .5) * 64, ey = (e.y() + .5) * 64;
            // Furniture contents drop before the build is erased.
            if (e.kind() == BuildType.CHEST || e.kind() == BuildType.FURNACE)
                for (var s : room.furniture().destroy(e.x(), e.y()))
                    drop(s.item(), s.count(), ex, ey);
            for (var s : supplies.apply(e).entrySet())
                drop(s.getKey(), s.getValue(), ex, ey);
            room.changes().erase(e);
            // Refunds half the cost as material, at least one; cost 5 gives 2.
            drop(e.kind().material, Math.max(1, e.kind().cost / 2), ex, ey);
            if (room.fires().flammable(e.x(), e.y()) || e.kind() == BuildType.WOOD_WALL || e.kind() == BuildType.FLOOR)
                room.fires().add(e.x(), e.y());
            changed++;
        }
        for (Creature e : room.creatures().all()) {
            double d = Math.hypot(e.x - c.x, e.y - c.y);
            // Damage falls linearly from 24 with a floor of 2, so at half radius (79 units) it is
            // 12.
            if (e.health > 0 && d < RADIUS)
                room.creatures().damage(c.owner, e, Math.max(2, (int) (24 * (1 - d / RADIUS))), e.x - c.x, e.y - c.y,
                        room.collision());
        }
        // Animals use the same falloff from 18.
        for (var herd : room.animals().herds())
            for (var a : herd)
                if (a.health() > 0) {
                    double d = Math.hypot(a.x() - c.x, a.y() - c.y);
                    if (d < RADIUS)
                        a.hit(Math.max(2, (int) (18 * (1 - d / RADIUS))), a.x() - c.x, a.y() - c.y, room.collision());
                }
        for (Player p : players) {
            double d = Math.hypot(p.x() - c.x, p.y() - c.y);
            // Only survival players are hurt. Health is clamped at 0, and knockback falls from 70
            // at the centre to 0 at the edge.
            if (p.state().mode() == GameMode.SURVIVAL && d < RADIUS) {
                p.state().health(Math.max(0, p.state().health() - Math.max(2, (int) (18 * (1 - d / RADIUS)))));
                p.hurt();
                p.knockback(p.x() - c.x, p.y() - c.y, 70 * (1 - d / RADIUS), room.collision());
            }
        }
        // Move players left standing on blocked ground to the nearest free tile, searching outward ring by ring.
        for (Player p : players)
            if (room.level() == 0 && !room.collision().canStand(p.x(), p.y(), p.state().count("tide_boots") > 0)) {
                // Ring tiles are checked row by row from the top-left, up to 8 tiles out. The
                // player moves to the first standable tile centre, or stays put if none is found.
                int ptx = TerrainCollision.tile(p.x()), pty = TerrainCollision.tile(p.y());
                boolean moved = false;
                for (int r = 1; r <= 8 && !moved; r++)
                    for (int y = -r; y <= r && !moved; y++)
                        for (int x = -r; x <= r && !moved; x++)
                            if (Math.max(Math.abs(x), Math.abs(y)) == r) {
                                double nx = (ptx + x + .5) * 64, ny = (pty + y + .5) * 64;
                                if (room.collision().canStand(nx, ny, p.state().count("tide_boots") > 0)) {
                                    p.teleport(nx, ny);
                                    moved = true;
                                }
                            }
            }
        room.animals().saveAll();
        room.fires().saveAll();
        // The feedback text shows the changed count, for example "BOOM! 3".
        room.creatures().feedback(c.x, c.y, "BOOM! " + changed);
    }
}
