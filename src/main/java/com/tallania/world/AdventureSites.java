/*
 * Places at most one procedural adventure site in each 128x128-tile region and builds it into the
 * world. candidate decides, from the generator's deterministic rolls, whether a region has a site,
 * where it sits, what kind it is and what wall it uses. generate stamps its floor, walls, props,
 * chest loot and guards into the world changes, and records a per-region state under "sites" so
 * that a region is built at most once. update runs each tick: it queues regions around players who
 * move, builds one queued region per call, and returns a discovery message the first time a player
 * comes near a built site.
 */
package com.tallania.world;

import com.tallania.construction.BuildType;
import com.tallania.construction.FurnitureManager;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldChanges;
import com.tallania.construction.WorldEdit;
import com.tallania.creature.Creature;
import com.tallania.creature.CreatureManager;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;
import com.tallania.save.WorldStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

public final class AdventureSites
{
    public enum Kind {CAMP, MINE, FROST_RUIN, STRONGHOLD, WAYSTATION}

    public record Site(int regionX, int regionY, int x, int y, BuildType wall, Kind kind)
    {
        /**
         * A site made without a kind is a CAMP.
         */
        public Site(int regionX, int regionY, int x, int y, BuildType wall)
        {
            this(regionX, regionY, x, y, wall, Kind.CAMP);
        }

        public int radius()
        {
            // This is the built footprint: interior is radius - 1. candidate checks a square one
            // tile wider, 7/6/5/4, so the layout always has a tile of clear margin.
            return kind == Kind.MINE ? 5 : kind == Kind.STRONGHOLD ? 6 : kind == Kind.FROST_RUIN ? 4 : 3;
        }

        public String label() { return switch (kind)
            {
                case CAMP -> "Woodland camp";
                case MINE -> "Mountain mine";
                case FROST_RUIN -> "Frozen shrine";
                case STRONGHOLD -> "Underground stronghold";
                case WAYSTATION -> "Traveller's rest";
            };
        }
    }

    private final WorldStore store;
    private final String world;
    private final ChunkManager chunks;
    private final WorldChanges changes;
    private final FurnitureManager furniture;
    private final CreatureManager creatures;
    private final TravelJournal journal;
    private final TerrainCollision collision;
    /**
     * The last region key seen for each player. Lookup is by identity, so a new Player object for
     * the same person counts as a move.
     */
    private final Map<Player, Long> centers = new IdentityHashMap<>();
    /**
     * Pending region coordinates; the same region can be queued more than once when players share
     * neighbourhoods, and the stamp check in generate keeps the repeats harmless.
     */
    private final ArrayDeque<int[]> queue = new ArrayDeque<>();
    /**
     * Sites known to be generated, in insertion order, so the first key is the oldest when
     * trimming at 64.
     */
    private final LinkedHashMap<Long, Site> nearby = new LinkedHashMap<>();
    /**
     * Region keys already checked for discovery, which avoids a store read on every tick.
     */
    private final Set<Long> seen = new HashSet<>();

    public AdventureSites(WorldStore store, String world, ChunkManager chunks, WorldChanges changes,
                          FurnitureManager furniture, CreatureManager creatures, TravelJournal journal,
                          TerrainCollision collision)
    {
        this.store = store;
        this.world = world;
        this.chunks = chunks;
        this.changes = changes;
        this.furniture = furniture;
        this.creatures = creatures;
        this.journal = journal;
        this.collision = collision;
    }

    public static Site candidate(WorldGenerator g, int rx, int ry)
    {
        // No sites above the ground floor, or underground when landscape is 0.
        if (g.storey() != 0 || (g.underground() && g.landscape() == 0)) return null;
        // Gives a site chance of about 45% underground and 30% on the surface, assuming the roll
        // is uniform in [0, 1).
        if (g.random(rx, ry, 7711) > (g.underground() ? .45 : .3)) return null;
        // The centre falls 24..103 tiles into the region, so even a clearance radius of 7 stays
        // inside it; for example, rx = 2 with a roll of .5 gives 256 + 24 + 40 = 320.
        int x = rx * 128 + 24 + (int) (g.random(rx, ry, 7712) * 80);
        int y = ry * 128 + 24 + (int) (g.random(rx, ry, 7713) * 80);
        // The tests are checked in order: underground is always STRONGHOLD and landscape 0 is
        // always CAMP. Otherwise highlands give MINE and frostland gives FROST_RUIN, and any other
        // land is WAYSTATION on an 18% roll, else CAMP.
        Kind kind = g.underground() ? Kind.STRONGHOLD : g.landscape() == 0 ? Kind.CAMP
                : g.landform(x, y) == Landform.HIGHLANDS ? Kind.MINE
                : g.landform(x, y) == Landform.FROSTLAND ? Kind.FROST_RUIN
                : g.random(rx, ry, 7720) < .18 ? Kind.WAYSTATION : Kind.CAMP;
        int radius = kind == Kind.STRONGHOLD ? 7 : kind == Kind.MINE ? 6 : kind == Kind.FROST_RUIN ? 5 : 4;
        // Villages are tested against an empty change set, so the result depends only on generated
        // terrain and not on player edits.
        WorldChanges untouched = new WorldChanges();
        for (int yy = y - radius; yy <= y + radius; yy++)
        for (int xx = x - radius; xx <= x + radius; xx++)
            if (g.terrain(xx, yy) == 0 || g.cliff(xx, yy)
                || g.villages().blocked(xx * 64d + 32, yy * 64d + 32, untouched)) return null;
        // The two low hash bits give 0..3, so brick is twice as likely as wood or stone. The
        // overrides below fix the wall for MINE, FROST_RUIN and STRONGHOLD, so the roll only
        // affects CAMP and WAYSTATION.
        BuildType wall = switch ((int) (g.hash(rx, ry, 7714) & 3))
        {
            case 0 -> BuildType.WOOD_WALL;
            case 1 -> BuildType.STONE_WALL;
            default -> BuildType.BRICK_WALL;
        };
        if (kind == Kind.MINE) wall = BuildType.STONE_WALL;
        if (kind == Kind.FROST_RUIN || kind == Kind.STRONGHOLD) wall = BuildType.BRICK_WALL;
        return new Site(rx, ry, x, y, wall, kind);
    }

    /**
     * Returns true only when the site is built, either by this call or earlier. Returning false
     * either leaves the region unstamped for a later retry or marks it skipped for good.
     */
    public boolean generate(Site site, Collection<Player> players)
    {
        Properties stamp = store.extra(world, site.regionX, site.regionY, "sites");
        // Any existing stamp ends the work. A skipped region is never rebuilt, and a generated one
        // is reported as built without rebuilding.
        if (!stamp.isEmpty()) return "generated".equals(stamp.getProperty("state"));
        // A player within 300 units of the centre defers building without a stamp, so the world
        // does not change in front of them.
        for (Player p : players)
            if (Math.hypot(p.x() - (site.x + .5) * 64, p.y() - (site.y + .5) * 64) < 300) return false;
        int radius = site.radius();
        // An edit of any kind on any layer inside the footprint marks the region skipped
        // permanently, which leaves player work untouched.
        for (int y = site.y - radius; y <= site.y + radius; y++)
        for (int x = site.x - radius; x <= site.x + radius; x++)
            for (Layer layer : Layer.values())
                if (changes.at(x, y, layer) != null || changes.covering(x, y, layer) != null)
                {
                    save(site, "skipped", false);
                    return false;
                }
        ArrayList<WorldEdit> edits = new ArrayList<>();
        // Each decorated tile in the footprint first gets an edit with kind -1, before the layout
        // edits.
        for (int y = site.y - radius; y <= site.y + radius; y++)
        for (int x = site.x - radius; x <= site.x + radius; x++)
            if (chunks.decoration(x, y) != 0)
                edits.add(new WorldEdit(x, y, -1, 0, false));
        BuildType floor = site.kind == Kind.STRONGHOLD ? BuildType.BRICK_FLOOR
                : site.kind == Kind.WAYSTATION ? BuildType.FLOOR : BuildType.STONE_FLOOR;
        // For example, a CAMP with radius 3 has an interior of 2, giving a 5x5 floor from -2 to 2.
        int interior = radius - 1;
        for (int y = -interior; y <= interior; y++)
        for (int x = -interior; x <= interior; x++)
            if ((site.kind != Kind.MINE || Math.abs(x) <= 1 || y >= -1)
                    && (site.kind != Kind.FROST_RUIN || Math.abs(x) + Math.abs(y) <= interior + 1))
                edits.add(new WorldEdit(site.x + x, site.y + y, floor.ordinal(), 0, false));
        // Walls only cover the bottom row, with a gap at x = 1, and the left column, with a gap at
        // y = 0, plus one tile on the right at y = 1; the top stays open. For a CAMP with interior
        // 2, the walls are (-2,2), (-1,2), (0,2), (2,2), (-2,-1), (-2,1) and (2,1).
        if (site.kind != Kind.WAYSTATION)
        {
            for (int x = -interior; x <= interior; x++)
                if (x != 1) edits.add(new WorldEdit(site.x + x, site.y + interior, site.wall.ordinal(), 0, false));
            for (int y = -interior + 1; y <= interior - 1; y++) if (y != 0) edits.add(new WorldEdit(site.x - interior, site.y + y, site.wall.ordinal(), 0, false));
            edits.add(new WorldEdit(site.x + interior, site.y + 1, site.wall.ordinal(), 0, false));
        }
        if (site.kind == Kind.MINE)
        {
            edits.add(new WorldEdit(site.x - 2, site.y, BuildType.FURNACE.ordinal(), 0, false));
            edits.add(new WorldEdit(site.x + 2, site.y - 2, BuildType.CRAG.ordinal(), 0, false));
            edits.add(new WorldEdit(site.x - 3, site.y - 2, BuildType.LARGE_BOULDER.ordinal(), 0, false));
        }
        else if (site.kind == Kind.FROST_RUIN)
        {
            edits.add(new WorldEdit(site.x + 2, site.y + 2, BuildType.BOOKSHELF.ordinal(), 0, false));
            edits.add(new WorldEdit(site.x - 2, site.y + 2, BuildType.BOOKSHELF.ordinal(), 0, false));
        }
        else if (site.kind == Kind.STRONGHOLD)
        {
            // Four brick pillars at (±3, ±3) inside the stronghold floor.
            for (int x : new int[]{-3, 3})
            for (int y : new int[]{-3, 3})
                edits.add(new WorldEdit(site.x + x, site.y + y, BuildType.BRICK_WALL.ordinal(), 0, false));
        }
        else if (site.kind == Kind.WAYSTATION)
        {
            edits.add(new WorldEdit(site.x + 1, site.y - 1, BuildType.CAMPFIRE.ordinal(), 0, false));
            edits.add(new WorldEdit(site.x - 1, site.y - 1, BuildType.CHAIR.ordinal(), 0, false));
        }
        // Every kind gets a chest at the centre and a lantern at (-1, +1).
        edits.add(new WorldEdit(site.x, site.y, BuildType.CHEST.ordinal(), 0, false));
        edits.add(new WorldEdit(site.x - 1, site.y + 1, BuildType.LANTERN.ordinal(), 0, false));
        if (site.kind == Kind.MINE) edits.add(new WorldEdit(site.x + 1, site.y, BuildType.MINE_SHAFT.ordinal(), 0, false));
        changes.putAll(edits);
        // The chest contents are seeded after the layout edits have been put.
        furniture.seedChest(site.x, site.y, loot(site.kind));
        if (site.kind != Kind.WAYSTATION)
        {
            // A STRONGHOLD gets 3 guards, FROST_RUIN and MINE get 2, and a CAMP gets 1; a
            // WAYSTATION has none.
            int guards = site.kind == Kind.STRONGHOLD ? 3 : site.kind == Kind.FROST_RUIN || site.kind == Kind.MINE ? 2 : 1;
            for (int member = 0; member < guards; member++)
            {
                // Stronghold guards alternate ASHLING, CINDERLING, ASHLING.
                Creature.Kind kind = site.kind == Kind.STRONGHOLD
                        ? member % 2 == 0 ? Creature.Kind.ASHLING : Creature.Kind.CINDERLING
                        : site.kind == Kind.FROST_RUIN ? Creature.Kind.ZOMBIE : Creature.Kind.KNIGHT;
                // Guards stand in a column on the footprint's east edge, at rows 0, -1 and -2 from
                // the centre, converted to tile-centre world units. A spot that fails canSpawn is
                // skipped, not moved.
                double x = (site.x + radius + 0.5) * 64;
                double y = (site.y - member + 0.5) * 64;
                if (collision.canSpawn(x, y)) creatures.summon(kind, x, y, chunks, collision);
            }
        }
        // A fresh site starts undiscovered, so update can announce it later.
        save(site, "generated", false);
        return true;
    }

    /**
     * Every kind gets planks, coal, coin and cooked meat. A WAYSTATION falls into the gold branch
     * and gets a treasure clue and 1 wheat seed, while a CAMP gets no clue and 4 seeds.
     */
    public static List<PlayerState.Stack> loot(Kind kind)
    {
        ArrayList<PlayerState.Stack> out = new ArrayList<>();
        out.add(new PlayerState.Stack("planks", 8));
        out.add(new PlayerState.Stack("coal", 4));
        if (kind == Kind.MINE)
        {
            out.add(new PlayerState.Stack("iron_ore", 10));
            out.add(new PlayerState.Stack("ancient_shard", 1));
        }
        else if (kind == Kind.FROST_RUIN || kind == Kind.STRONGHOLD)
        {
            out.add(new PlayerState.Stack("ancient_shard", kind == Kind.STRONGHOLD ? 2 : 1));
            out.add(new PlayerState.Stack("iron_ingot", 4));
        }
        else
        {
            out.add(new PlayerState.Stack("gold_ore_1", 4));
            out.add(new PlayerState.Stack("gold_nugget", 2));
        }
        out.add(new PlayerState.Stack("coin", 6));
        out.add(new PlayerState.Stack("cooked_meat", 2));
        if (kind != Kind.CAMP) out.add(new PlayerState.Stack("treasure_clue", 1));
        out.add(new PlayerState.Stack(kind == Kind.MINE ? "mining_bomb"
                : kind == Kind.FROST_RUIN ? "grappling_hook" : kind == Kind.STRONGHOLD ? "ember_idol"
                : "wheat_seed", kind == Kind.MINE ? 3 : kind == Kind.CAMP ? 4 : 1));
        // The returned list is unmodifiable.
        return List.copyOf(out);
    }

    public static Site nearest(WorldGenerator generator, double px, double py, Kind desired)
    {
        return nearest(generator, px, py, desired, 0, site -> true);
    }

    /**
     * Scans square rings of regions outward from the caller's region, up to ring 16. It keeps the
     * closest site that matches the desired kind (null matches any), lies at least minimumDistance
     * away and passes eligible.
     */
    public static Site nearest(WorldGenerator generator, double px, double py, Kind desired,
                               double minimumDistance, Predicate<Site> eligible)
    {
        if (generator.storey() != 0) throw new IllegalArgumentException("Search from the ground floor.");
        // floorDiv keeps negative coordinates in the right region, so tile -1 is in region -1.
        int cx = Math.floorDiv(TerrainCollision.tile(px), 128), cy = Math.floorDiv(TerrainCollision.tile(py), 128);
        Site best = null;
        double distance = Double.MAX_VALUE;
        for (int radius = 0; radius <= 16; radius++)
        {
            for (int dy = -radius; dy <= radius; dy++)
            for (int dx = -radius; dx <= radius; dx++)
            {
                // Only the cells on the edge of the square belong to this ring; inner cells were
                // visited by earlier rings.
                if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) continue;
                Site site = generator.site(cx + dx, cy + dy);
                if (site == null || desired != null && site.kind != desired) continue;
                double d = Math.hypot((site.x + .5) * 64 - px, (site.y + .5) * 64 - py);
                if (d >= minimumDistance && d < distance && eligible.test(site)) { distance = d; best = site; }
            }
            // A site in the next ring is at least radius * 128 tiles away, so a best closer than
            // (radius - 1) regions cannot be beaten. The bound is 0 for rings 0 and 1, so the
            // search always reaches ring 2.
            if (best != null && distance < Math.max(0, radius - 1) * 128 * 64) return best;
        }
        if (best == null) throw new IllegalArgumentException("No matching expedition nearby.");
        return best;
    }

    /**
     * Replaces the region's whole stamp, writing format version 1, the state and the discovered
     * flag.
     */
    private void save(Site s, String state, boolean discovered)
    {
        Properties p = new Properties();
        p.setProperty("version", "1");
        p.setProperty("state", state);
        p.setProperty("discovered", discovered + "");
        store.saveExtra(world, s.regionX, s.regionY, p, "sites");
    }

    /** Streams at most one persistent site per 128x128-tile region near a player. */
    public String update(Collection<Player> players)
    {
        // No message above the ground floor or with no players.
        if (chunks.generator().storey() != 0 || players.isEmpty()) return "";
        // Forgets players who are no longer present, so a returning player re-queues their
        // neighbourhood.
        centers.keySet().retainAll(players);
        for (Player p : players)
        {
            int x = Math.floorDiv(TerrainCollision.tile(p.x()), 128);
            int y = Math.floorDiv(TerrainCollision.tile(p.y()), 128);
            long center = ChunkManager.key(x, y);
            // The 3x3 block of regions around a player is queued only when that player enters a
            // new region.
            if (!Objects.equals(centers.get(p), center))
            {
                centers.put(p, center);
                for (int yy=-1; yy<=1; yy++) for (int xx=-1; xx<=1; xx++) queue.addLast(new int[]{x+xx, y+yy});
            }
        }
        // Only one region is built per call, which spreads the generation cost across ticks.
        if (!queue.isEmpty())
        {
            int[] region = queue.removeFirst();
            Site s = chunks.generator().site(region[0], region[1]);
            // A site deferred because a player was close is dropped from the queue here. It is
            // tried again only when some player's region changes.
            if (s != null && generate(s, players)) nearby.put(ChunkManager.key(region[0], region[1]), s);
            // The oldest entry is evicted and its seen mark is cleared, so if it returns later it
            // is checked again.
            if (nearby.size() > 64) { long key = nearby.keySet().iterator().next(); nearby.remove(key); seen.remove(key); }
        }
        for (Site site : nearby.values()) for (Player player : players)
            if (!seen.contains(ChunkManager.key(site.regionX, site.regionY))
                    && Math.hypot(player.x()-(site.x+.5)*64, player.y()-(site.y+.5)*64) < 384)
            {
                // A site is marked seen before the stamp is read, so the store is read once per
                // site while it stays in nearby.
                seen.add(ChunkManager.key(site.regionX, site.regionY));
                Properties stamp = store.extra(world, site.regionX, site.regionY, "sites");
                if (Boolean.parseBoolean(stamp.getProperty("discovered", "false"))) continue;
                // The discovered flag is persisted, so the message appears once per site across
                // sessions. Only the first discovery is reported per call.
                save(site, "generated", true);
                journal.camp();
                return site.label() + " discovered. "
                        + (site.kind == Kind.WAYSTATION ? "A merchant rests here by day."
                        : "Explore the guarded chest for materials and relics.");
            }
        return "";
    }
}
