/*
 * Keeps the sheep herds of one world as a list of herds, loads them from the store's "sheep"
 * properties on construction and writes them back through saveAll(). update() spawns surface herds
 * near players, moves each sheep relative to its nearest player, drops meat once per corpse and
 * removes corpses later. The butchered identity set and the herds stay in step: a dead sheep joins
 * the set when its meat drops and leaves it when it is removed from its herd. Saving happens after
 * summons, spawns and removals, not after plain movement.
 */
package com.tallania.animal;

import com.badlogic.gdx.utils.Array;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;
import com.tallania.world.ChunkManager;
import com.tallania.world.Drops;
import com.tallania.world.TerrainCollision;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

/** The sheep herds of one space: spawning, updating, meat from the dead, and saving. */
public final class AnimalManager
{
    /**
     * At most 64 sheep and 4 herds. summon() throws at the sheep cap, while spawning just skips.
     */
    private static final int MAX_SHEEP = 64, MAX_HERDS = 4;
    private final WorldStore store;
    private final String world;
    private final Drops drops;
    private final Array<Array<Sheep>> herds = new Array<>();
    /** Dead sheep whose meat has already dropped. */
    private final Set<Sheep> butchered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Random random = new Random();

    /** A null store keeps the herds in memory only. */
    public AnimalManager(WorldStore store, String world, Drops drops)
    {
        this.store = store;
        this.world = world;
        this.drops = drops;
        // An empty property set means nothing has been saved yet. A version other than "1" is
        // refused.
        if (store == null) return;
        Properties p = store.extra(world, 0, 0, "sheep");
        if (p.isEmpty()) return;
        if (!"1".equals(p.getProperty("version"))) throw new IllegalStateException("Unsupported sheep save");
        // Keys take the form "herd.index.field". A missing key makes its parse call throw, which
        // aborts loading.
        int count = Integer.parseInt(p.getProperty("herds"));
        for (int h = 0; h < count; h++)
        {
            Array<Sheep> herd = new Array<>();
            for (int i = 0, n = Integer.parseInt(p.getProperty(h + ".count")); i < n; i++)
            {
                String k = h + "." + i + ".";
                herd.add(new Sheep(new Sheep.Snapshot(number(p, k + "x"), number(p, k + "y"), number(p, k + "homeX"), number(p, k + "homeY"),
                        number(p, k + "dx"), number(p, k + "dy"), Long.parseLong(p.getProperty(k + "random")), Float.parseFloat(p.getProperty(k + "remaining")),
                        Float.parseFloat(p.getProperty(k + "animation")), Boolean.parseBoolean(p.getProperty(k + "left")), Sheep.State.valueOf(p.getProperty(k + "state")),
                        Integer.parseInt(p.getProperty(k + "health")), Float.parseFloat(p.getProperty(k + "hurt")), Integer.parseInt(p.getProperty(k + "trust")))));
            }
            herds.add(herd);
        }
    }

    private static double number(Properties p, String key) { return Double.parseDouble(p.getProperty(key)); }

    public Iterable<Array<Sheep>> herds() { return herds; }

    /** Carried sheep are saved as if put down where they are. Dead ones are left out: their meat has dropped. */
    public void saveAll()
    {
        if (store == null) return;
        Properties p = new Properties();
        p.setProperty("version", "1");
        p.setProperty("herds", "" + herds.size);
        // Living sheep are renumbered from 0 per herd, so the saved indices stay contiguous when
        // dead sheep are skipped.
        for (int h = 0; h < herds.size; h++)
        {
            int n = 0;
            for (Sheep sheep : herds.get(h))
            {
                if (sheep.health() <= 0) continue;
                Sheep.Snapshot s = sheep.groundedSnapshot();
                String k = h + "." + n++ + ".";
                p.setProperty(k + "x", "" + s.x()); p.setProperty(k + "y", "" + s.y());
                p.setProperty(k + "homeX", "" + s.homeX()); p.setProperty(k + "homeY", "" + s.homeY());
                p.setProperty(k + "dx", "" + s.dx()); p.setProperty(k + "dy", "" + s.dy());
                p.setProperty(k + "random", "" + s.randomState()); p.setProperty(k + "remaining", "" + s.remaining());
                p.setProperty(k + "animation", "" + s.animationTime()); p.setProperty(k + "left", "" + s.left());
                p.setProperty(k + "state", s.state().name()); p.setProperty(k + "health", "" + s.health());
                p.setProperty(k + "hurt", "" + s.hurt()); p.setProperty(k + "trust", "" + s.trust());
            }
            // A herd whose sheep are all dead saves with count 0. It reloads empty, and update()
            // then drops it.
            p.setProperty(h + ".count", "" + n);
        }
        store.saveExtra(world, 0, 0, p, "sheep");
    }

    private int count() { int n = 0; for (Array<Sheep> herd : herds) n += herd.size; return n; }

    /** Joins the nearest herd with a sheep within 256 px, or starts a new one. */
    public Sheep summon(double x, double y, ChunkManager chunks, TerrainCollision collision)
    {
        // The cap is checked before anything is added.
        if (count() >= MAX_SHEEP) throw new IllegalArgumentException("Too many sheep nearby.");
        Array<Sheep> best = null; double distance = 256;
        // The herd of the closest sheep within 256 px wins.
        for (Array<Sheep> herd : herds) for (Sheep s : herd) if (Math.hypot(s.x() - x, s.y() - y) < distance) { best = herd; distance = Math.hypot(s.x() - x, s.y() - y); }
        if (best == null) herds.add(best = new Array<>());
        Sheep sheep = new Sheep(x, y, random.nextLong());
        best.add(sheep);
        // A summon is saved at once.
        saveAll();
        return sheep;
    }

    /**
     * On the surface a herd of 3-5 sheep appears 8-14 tiles from a player with no herd within
     * 1200 px, up to four herds. Each sheep follows its nearest player, tempted by a leaf held
     * within 300 px; the dead drop 2 meat once and are removed after 1.5 s of dying.
     */
    public void update(float delta, Collection<Player> players, ChunkManager chunks, TerrainCollision collision)
    {
        // The early return guarantees that a nearest player is always found below.
        if (players.isEmpty()) return;
        boolean changed = false;
        if (chunks.generator().storey() == 0 && !chunks.generator().underground())
            for (Player p : players)
            {
                boolean near = false;
                for (Array<Sheep> herd : herds) for (Sheep s : herd) near |= Math.hypot(s.x() - p.x(), s.y() - p.y()) < 1200;
                // A spawn needs no sheep within 1200 px of this player, fewer than 4 herds, and
                // room for the largest possible herd of 5.
                if (near || herds.size >= MAX_HERDS || count() + 5 > MAX_SHEEP) continue;
                // The spawn distance is 8 to 14 tiles, which is 512 to 896 px.
                double angle = random.nextDouble() * Math.PI * 2, distance = (8 + random.nextDouble() * 6) * 64;
                double x = p.x() + Math.cos(angle) * distance, y = p.y() + Math.sin(angle) * distance;
                if (!collision.canSpawn(x, y)) continue;
                Array<Sheep> herd = new Array<>();
                for (int i = 0, n = 3 + random.nextInt(3); i < n; i++)
                {
                    double sx = x + (random.nextDouble() - .5) * 160, sy = y + (random.nextDouble() - .5) * 160;
                    // Sheep are scattered within an 80 px square radius. Any that fail canSpawn
                    // are dropped, so a herd may have fewer than 3.
                    if (collision.canSpawn(sx, sy)) herd.add(new Sheep(sx, sy, random.nextLong()));
                }
                if (herd.isEmpty()) continue;
                herds.add(herd);
                changed = true;
            }
        // Both loops run backwards so removeIndex never skips an element.
        for (int h = herds.size - 1; h >= 0; h--)
        {
            Array<Sheep> herd = herds.get(h);
            for (int i = herd.size - 1; i >= 0; i--)
            {
                Sheep s = herd.get(i);
                Player nearest = null;
                for (Player p : players) if (nearest == null || Math.hypot(p.x() - s.x(), p.y() - s.y()) < Math.hypot(nearest.x() - s.x(), nearest.y() - s.y())) nearest = p;
                // The leaf tempts only when the nearest player's selected slot holds a leaf within
                // 300 px.
                boolean leaf = nearest.state().slot(nearest.state().selected()).item().equals("leaf") && Math.hypot(nearest.x() - s.x(), nearest.y() - s.y()) < 300;
                s.update(delta, nearest.x(), nearest.y(), collision, leaf);
                if (s.health() > 0) continue;
                // add() returns true only the first time, so each corpse drops meat once.
                if (butchered.add(s)) drops.add("meat", 2, s.x(), s.y());
                // The corpse is removed from the butchered set as well, so the set does not keep
                // removed sheep.
                if (s.deathTime() > 1.5f) { herd.removeIndex(i); butchered.remove(s); changed = true; }
            }
            if (herd.isEmpty()) herds.removeIndex(h);
        }
        if (changed) saveAll();
    }
}
