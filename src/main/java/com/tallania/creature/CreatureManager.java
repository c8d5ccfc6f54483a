package com.tallania.creature;

import com.tallania.player.GameMode;
import com.tallania.player.Player;
import com.tallania.save.WorldStore;
import com.tallania.world.ChunkManager;
import com.tallania.world.Difficulty;
import com.tallania.world.Drops;
import com.tallania.world.FireSystem;
import com.tallania.world.TerrainCollision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

/**
 * Farm animals, hostiles and bosses of one space: spawning, wandering, chasing, strikes, fire and
 * loot. Creature states are 0 idle, 1 walking and 2 winding up a strike.
 */
public final class CreatureManager
{
    public record Feedback(double x, double y, String text, float age) {}

    /** Length of an in-game day in seconds; the last 40% of each day is night. */
    public static final float DAY = 600f;
    private static final int MAX = 48, MAX_HOSTILE = 12, MAX_PEACEFUL = 8;

    private final Difficulty difficulty;
    private final Drops drops;
    private final List<Creature> creatures = new ArrayList<>();
    private final List<Feedback> feedbacks = new ArrayList<>();
    private final Random random = new Random();
    private long next;
    private float hostileTimer, peacefulTimer;

    public CreatureManager(Difficulty difficulty, Drops drops) { this.difficulty = difficulty; this.drops = drops; }

    public List<Creature> all() { return creatures; }

    /** The living creatures that stay (not wild) are kept with the space, as sheep are: kind, position, health and trust. */
    public void save(WorldStore store, String world)
    {
        Properties p = new Properties();
        p.setProperty("version", "1");
        int n = 0;
        for (Creature c : creatures) if (!c.wild && c.health > 0) p.setProperty("" + n++, c.kind.name() + "," + c.x + "," + c.y + "," + c.health + "," + c.trust);
        p.setProperty("count", "" + n);
        store.saveExtra(world, 0, 0, p, "creatures");
    }

    /** Puts the saved creatures back where they stood. */
    public void load(WorldStore store, String world)
    {
        Properties p = store.extra(world, 0, 0, "creatures");
        if (p.isEmpty()) return;
        if (!"1".equals(p.getProperty("version"))) throw new IllegalStateException("Unsupported creature save");
        for (int i = 0, n = Integer.parseInt(p.getProperty("count")); i < n; i++)
        {
            String[] v = p.getProperty("" + i).split(",");
            Creature c = new Creature(++next, Creature.Kind.valueOf(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Integer.parseInt(v[3]));
            c.trust = Integer.parseInt(v[4]);
            creatures.add(c);
        }
    }

    public List<Feedback> feedbacks() { return feedbacks; }

    public void feedback(double x, double y, String text) { feedbacks.add(new Feedback(x, y, text, 0)); }

    public static boolean night(double time) { return time % DAY >= DAY * .6; }

    public String feed(Player player, TerrainCollision collision)
    {
        Creature best = null; double distance = 96;
        for (Creature c : creatures) if (c.peaceful() && c.health > 0 && Math.hypot(c.x - player.x(), c.y - player.y()) < distance) { best = c; distance = Math.hypot(c.x - player.x(), c.y - player.y()); }
        if (best == null) throw new IllegalArgumentException("Bring wheat close to a pig or chicken.");
        if (player.state().mode() == GameMode.SURVIVAL) player.state().consume("wheat", 1);
        best.trust = Math.min(3, best.trust + 1);
        return "Fed the " + best.kind.name().toLowerCase(Locale.ROOT) + ". Fed animals near a feeder will breed.";
    }

    public Creature summon(Creature.Kind kind, double x, double y, ChunkManager chunks, TerrainCollision collision)
    {
        if (crowded(x, y)) throw new IllegalArgumentException("Too many creatures nearby.");
        Creature c = new Creature(++next, kind, x, y, kind.health);
        creatures.add(c);
        return c;
    }

    /** The cap counts creatures within the despawn distance of a point, so creatures kept far away never fill it. */
    private boolean crowded(double x, double y) { return creatures.stream().filter(c -> Math.hypot(c.x - x, c.y - y) < 1800).count() >= MAX; }

    /** Knockback follows Sheep.hit: up to 7 steps of 4 px, each only where the body can stand. Bosses stand their ground. */
    public void damage(Player owner, Creature creature, int amount, double dx, double dy, TerrainCollision collision)
    {
        if (creature.health <= 0) return;
        creature.health = Math.max(0, creature.health - amount);
        feedback(creature.x, creature.y, "-" + amount);
        double length = Math.hypot(dx, dy);
        if (length > .001 && !creature.boss())
        {
            for (int i = 0; i < 7; i++) if (collision.canStand(creature.x + dx / length * 4, creature.y + dy / length * 4)) { creature.x += dx / length * 4; creature.y += dy / length * 4; }
            // A hurt animal runs away from the blow for a moment.
            if (creature.peaceful()) { creature.dx = dx / length; creature.dy = dy / length; creature.state = 1; creature.timer = 1.5f; }
        }
        if (creature.health == 0) loot(creature);
    }

    /** Animals give meat, hostiles a little coin, arrows or iron, bosses their rare equipment. */
    private void loot(Creature c)
    {
        c.state = 0;
        switch (c.kind)
        {
            case PIG -> drops.add("meat", 2, c.x, c.y);
            case CHICKEN -> drops.add("meat", 1, c.x, c.y);
            case ZOMBIE -> { drops.add("coin", 1 + random.nextInt(2), c.x, c.y); if (random.nextFloat() < .5f) drops.add("arrow", 2, c.x, c.y); }
            case KNIGHT -> { drops.add("coin", 2, c.x, c.y); drops.add("arrow", 3, c.x, c.y); if (random.nextFloat() < .3f) drops.add("iron_ore", 1, c.x, c.y); }
            case ASHLING -> drops.add("coin", 2, c.x, c.y);
            case CINDERLING -> { drops.add("coin", 3, c.x, c.y); drops.add("iron_ore", 1, c.x, c.y); }
            case GUARDIAN -> { drops.add(random.nextBoolean() ? "relic_blade" : "tide_boots", 1, c.x, c.y); drops.add("aquamarine", 2, c.x, c.y); }
            case CINDER_LORD -> { drops.add("ember_crown", 1, c.x, c.y); drops.add("coin", 10, c.x, c.y); }
        }
    }

    public void update(float delta, double time, Collection<Player> players, ChunkManager chunks, TerrainCollision collision, FireSystem fires)
    {
        for (int i = feedbacks.size() - 1; i >= 0; i--)
        {
            Feedback f = feedbacks.get(i);
            if (f.age() + delta > 1.2f) feedbacks.remove(i); else feedbacks.set(i, new Feedback(f.x(), f.y(), f.text(), f.age() + delta));
        }
        spawn(delta, time, players, chunks, collision);
        for (Creature c : creatures)
        {
            if (c.health <= 0) { c.dead += delta; continue; }
            c.burning = fires.burning(c.x, c.y);
            // Fire takes 1 health per second spent on a burning tile.
            c.burn = c.burning ? c.burn + delta : 0;
            if (c.burn >= 1) { c.burn -= 1; c.health--; if (c.health == 0) { loot(c); continue; } }
            c.cooldown = Math.max(0, c.cooldown - delta);
            Player target = null; double distance = 640;
            // On PEACEFUL hostiles never attack; they only wander.
            if (!c.peaceful() && difficulty != Difficulty.PEACEFUL) for (Player p : players) if (p.state().mode() == GameMode.SURVIVAL && p.state().health() > 0 && Math.hypot(p.x() - c.x, p.y() - c.y) < distance) { target = p; distance = Math.hypot(p.x() - c.x, p.y() - c.y); }
            if (target == null) { if (c.state == 2) c.state = 0; wander(c, delta, collision); } else chase(c, target, distance, delta, collision);
        }
        // The dead stay for a second so their fall can be seen; creatures spawned here despawn far
        // from every player, while summoned ones (site guards, cave rooms, bosses, newborns) stay.
        creatures.removeIf(c -> c.dead > 1 || c.wild && players.stream().noneMatch(p -> Math.hypot(p.x() - c.x, p.y() - c.y) < 1800));
    }

    /**
     * A hostile walks up to 32 px of its target and strikes within 40 px once its cooldown is
     * over. Knights and bosses wind up first (state 2) and strike only if the player is still in
     * reach, so stepping away or dashing dodges.
     */
    private void chase(Creature c, Player p, double distance, float delta, TerrainCollision collision)
    {
        float windup = c.boss() ? .8f : c.kind == Creature.Kind.KNIGHT ? .35f : 0;
        if (c.state == 2)
        {
            c.windup -= delta;
            if (c.windup > 0) return;
            c.state = 1;
            if (distance < 48) strike(c, p, collision);
            return;
        }
        if (distance < 40 && c.cooldown == 0)
        {
            if (windup == 0) strike(c, p, collision); else { c.state = 2; c.windup = windup; }
            return;
        }
        c.state = distance > 32 ? 1 : 0;
        if (c.state == 1) walk(c, (p.x() - c.x) / distance, (p.y() - c.y) / distance, c.kind.speed * difficulty.speed * delta, collision);
    }

    private void strike(Creature c, Player p, TerrainCollision collision)
    {
        c.cooldown = c.boss() ? 1.6f : 1;
        p.state().health(Math.max(0, p.state().health() - p.incomingDamage(difficulty.damage(c.kind.damage))));
        p.hurt();
        p.knockback(p.x() - c.x, p.y() - c.y, c.boss() ? 48 : 24, collision);
    }

    /** Idle or walk a random way for 1-4 s; hostiles amble at half speed. */
    private void wander(Creature c, float delta, TerrainCollision collision)
    {
        c.timer -= delta;
        if (c.timer <= 0)
        {
            double angle = random.nextDouble() * Math.PI * 2;
            c.dx = Math.cos(angle); c.dy = Math.sin(angle);
            c.state = random.nextBoolean() ? 1 : 0;
            c.timer = 1 + random.nextFloat() * 3;
        }
        if (c.state == 1) walk(c, c.dx, c.dy, c.kind.speed * (c.peaceful() ? 1 : .5f) * delta, collision);
    }

    /** Steps of at most 4 px, each axis tested alone so a body slides along walls. */
    private static void walk(Creature c, double dx, double dy, double distance, TerrainCollision collision)
    {
        int steps = Math.max(1, (int) Math.ceil(distance / 4));
        for (int i = 0; i < steps; i++)
        {
            double sx = dx * distance / steps, sy = dy * distance / steps;
            if (collision.canStand(c.x + sx, c.y)) c.x += sx;
            if (collision.canStand(c.x, c.y + sy)) c.y += sy;
        }
    }

    /**
     * Hostiles come every spawnInterval seconds (never on PEACEFUL): at night on the surface, at
     * any time in caves and the realm. Pigs and chickens come by day on the surface on every
     * difficulty. Both appear 8-14 tiles from a random player on free ground; their caps count only
     * creatures spawned here.
     */
    private void spawn(float delta, double time, Collection<Player> players, ChunkManager chunks, TerrainCollision collision)
    {
        if (players.isEmpty()) return;
        boolean realm = chunks.generator().underground(), caves = chunks.generator().caves() || chunks.generator().storey() < 0;
        boolean surface = chunks.generator().storey() == 0 && !realm;
        hostileTimer += delta; peacefulTimer += delta;
        if (difficulty != Difficulty.PEACEFUL && hostileTimer >= difficulty.spawnInterval)
        {
            hostileTimer = 0;
            if ((realm || caves || surface && night(time)) && creatures.stream().filter(c -> c.wild && !c.peaceful() && c.health > 0).count() < MAX_HOSTILE)
                place(realm ? random.nextBoolean() ? Creature.Kind.ASHLING : Creature.Kind.CINDERLING : random.nextFloat() < .3f ? Creature.Kind.KNIGHT : Creature.Kind.ZOMBIE, players, chunks, collision);
        }
        if (peacefulTimer >= 10)
        {
            peacefulTimer = 0;
            if (surface && !night(time) && creatures.stream().filter(c -> c.wild && c.peaceful() && c.health > 0).count() < MAX_PEACEFUL)
                place(random.nextBoolean() ? Creature.Kind.PIG : Creature.Kind.CHICKEN, players, chunks, collision);
        }
    }

    private void place(Creature.Kind kind, Collection<Player> players, ChunkManager chunks, TerrainCollision collision)
    {
        Player p = players.stream().skip(random.nextInt(players.size())).findFirst().orElseThrow();
        for (int attempt = 0; attempt < 8; attempt++)
        {
            double angle = random.nextDouble() * Math.PI * 2, distance = (8 + random.nextDouble() * 6) * 64;
            double x = p.x() + Math.cos(angle) * distance, y = p.y() + Math.sin(angle) * distance;
            if (collision.canSpawn(x, y) && !crowded(x, y)) { summon(kind, x, y, chunks, collision).wild = true; return; }
        }
    }
}
