package com.tallania.world;

import com.tallania.construction.WorldChanges;
import com.tallania.creature.CreatureManager;
import com.tallania.player.PlayerState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generated villages of the surface: at most one per 96x96-tile region, a few houses with a trader
 * standing before each door. Trades are fixed tables that rotate each in-game day.
 */
public final class Villagers
{
    public enum Role { FARMER, SMITH, MERCHANT, FISHER }

    public record Resident(double x, double y, Role role) {}

    /** Anchor tile; the house covers 2 tiles toward +x and 2 toward -y, like a shelter. Style 0..2 picks the house art. */
    public record House(int x, int y, int style) {}

    public record Offer(String pay, int price, String item, int count)
    {
        public String label() { return price + " " + words(pay) + " -> " + count + " " + words(item); }
    }

    private record Village(int x, int y, List<House> houses, List<Resident> residents) {}

    /** A village stays inside its region, so a tile only ever meets the houses of its own. */
    private static final int REGION = 96;
    private static final Village NONE = new Village(0, 0, List.of(), List.of());
    /** House anchors around the village centre, in building order. */
    private static final int[][] SPOTS = {{-6, 3}, {1, 5}, {4, -1}, {-3, -4}, {2, -5}};
    /** Four regular trades per role, in Role order, then the daily specials. An offer id is its index here. */
    private static final List<Offer> OFFERS = List.of(
        new Offer("wheat", 3, "bread", 1), new Offer("coin", 2, "wheat_seed", 4),
        new Offer("wheat", 6, "coin", 2), new Offer("coin", 3, "trail_ration", 1),
        new Offer("coin", 4, "iron_ingot", 1), new Offer("iron_ore", 3, "iron_ingot", 1),
        new Offer("coin", 6, "mining_bomb", 2), new Offer("coin", 4, "rope_ladder", 2),
        new Offer("gold_nugget", 1, "coin", 3), new Offer("coin", 3, "arrow", 8),
        new Offer("coin", 12, "tide_boots", 1), new Offer("ancient_shard", 1, "coin", 5),
        new Offer("fish", 2, "coin", 1), new Offer("coin", 4, "fishing_rod", 1),
        new Offer("coin", 3, "fish", 2), new Offer("coin", 8, "aquamarine", 1),
        new Offer("coin", 10, "grappling_hook", 1), new Offer("coin", 9, "steel_pickaxe", 1),
        new Offer("aquamarine", 1, "coin", 12), new Offer("coin", 5, "cooked_fish", 3));
    private static final int REGULAR = 16;

    private final WorldGenerator generator;
    private final Map<Long, Village> regions = new HashMap<>();

    Villagers(WorldGenerator generator) { this.generator = generator; }

    private Village village(int rx, int ry) { return regions.computeIfAbsent(ChunkManager.key(rx, ry), k -> build(rx, ry)); }

    private Village build(int rx, int ry)
    {
        if (generator.storey() != 0 || generator.underground() || generator.random(rx, ry, 5101) > .35) return NONE;
        int cx = rx * REGION + 16 + (int) (generator.random(rx, ry, 5102) * 64), cy = ry * REGION + 16 + (int) (generator.random(rx, ry, 5103) * 64);
        // Houses reach 7 tiles from the centre, so none stands within 12 tiles of the spawn.
        if (Math.hypot(cx, cy) < 20) return NONE;
        ArrayList<House> houses = new ArrayList<>();
        ArrayList<Resident> residents = new ArrayList<>();
        int count = 3 + (int) ((generator.hash(rx, ry, 5104) >>> 1) % 3);
        for (int i = 0; i < count; i++)
        {
            int x = cx + SPOTS[i][0], y = cy + SPOTS[i][1];
            if (!dry(x, y)) continue;
            houses.add(new House(x, y, (int) ((generator.hash(x, y, 5105) >>> 1) % 3)));
            // The trader waits half a tile before the door, on the row south of the house.
            residents.add(new Resident((x + 1) * 64.0, (y - 1) * 64.0 - 32, Role.values()[(int) (((generator.hash(rx, ry, 5106) >>> 1) + i) % 4)]));
        }
        return houses.isEmpty() ? NONE : new Village(cx, cy, List.copyOf(houses), List.copyOf(residents));
    }

    /** The footprint and the row before it: flat, dry land that is no cliff. */
    private boolean dry(int x, int y)
    {
        for (int yy = y - 2; yy <= y; yy++) for (int xx = x; xx <= x + 1; xx++)
        {
            Landform form = generator.landform(xx, yy);
            if (generator.terrain(xx, yy) == 0 || generator.cliff(xx, yy) || form != Landform.LOWLAND && form != Landform.COAST) return false;
        }
        return true;
    }

    /** The open ground of a village, where no scenery grows. */
    boolean clearing(int x, int y)
    {
        Village v = village(Math.floorDiv(x, REGION), Math.floorDiv(y, REGION));
        return v != NONE && Math.abs(x - v.x) <= 8 && Math.abs(y - v.y) <= 8;
    }

    public boolean blocked(double x, double y, WorldChanges changes)
    {
        int tx = TerrainCollision.tile(x), ty = TerrainCollision.tile(y);
        for (House h : village(Math.floorDiv(tx, REGION), Math.floorDiv(ty, REGION)).houses)
            if (tx >= h.x && tx <= h.x + 1 && ty >= h.y - 1 && ty <= h.y) return true;
        return false;
    }

    /** Houses whose footprint meets the tile bounds. */
    public List<House> houses(int minX, int minY, int maxX, int maxY)
    {
        ArrayList<House> out = new ArrayList<>();
        for (int ry = Math.floorDiv(minY, REGION); ry <= Math.floorDiv(maxY, REGION); ry++)
        for (int rx = Math.floorDiv(minX, REGION); rx <= Math.floorDiv(maxX, REGION); rx++)
            for (House h : village(rx, ry).houses)
                if (h.x + 1 >= minX && h.x <= maxX && h.y >= minY && h.y - 1 <= maxY) out.add(h);
        return out;
    }

    /** Residents standing on tiles within the bounds. */
    public List<Resident> residents(int minX, int minY, int maxX, int maxY)
    {
        ArrayList<Resident> out = new ArrayList<>();
        for (int ry = Math.floorDiv(minY, REGION); ry <= Math.floorDiv(maxY, REGION); ry++)
        for (int rx = Math.floorDiv(minX, REGION); rx <= Math.floorDiv(maxX, REGION); rx++)
            for (Resident r : village(rx, ry).residents)
            {
                int tx = TerrainCollision.tile(r.x), ty = TerrainCollision.tile(r.y);
                if (tx >= minX && tx <= maxX && ty >= minY && ty <= maxY) out.add(r);
            }
        return out;
    }

    /** The nearest resident within 96 px, or null. */
    public Resident near(double x, double y)
    {
        Resident best = null;
        double distance = 96;
        int tx = TerrainCollision.tile(x), ty = TerrainCollision.tile(y);
        for (Resident r : residents(tx - 2, ty - 2, tx + 2, ty + 2))
            if (Math.hypot(r.x - x, r.y - y) < distance) { distance = Math.hypot(r.x - x, r.y - y); best = r; }
        return best;
    }

    public static String name(Role role)
    {
        return switch (role) { case FARMER -> "Farmer"; case SMITH -> "Smith"; case MERCHANT -> "Merchant"; case FISHER -> "Fisher"; };
    }

    /** Indexes 0-2 are three of the role's four trades, rotating daily; index 3 is the daily special. */
    public static int offerId(Role role, float time, int index)
    {
        int day = (int) (time / CreatureManager.DAY);
        return index < 3 ? role.ordinal() * 4 + (day + index) % 4 : REGULAR + (day * 3 + role.ordinal()) % (OFFERS.size() - REGULAR);
    }

    public static List<Offer> visibleOffers(Role role, float time)
    {
        ArrayList<Offer> out = new ArrayList<>();
        for (int i = 0; i < 4; i++) out.add(offer(offerId(role, time, i)));
        return out;
    }

    public static Offer offer(int id)
    {
        if (id < 0 || id >= OFFERS.size()) throw new IllegalArgumentException("That offer has expired.");
        return OFFERS.get(id);
    }

    /** All or nothing: the price and the room for the goods are checked before anything moves. */
    public static String trade(PlayerState state, int id)
    {
        Offer o = offer(id);
        if (state.count(o.pay) < o.price) throw new IllegalArgumentException("Bring " + o.price + " " + words(o.pay) + ".");
        if (state.capacity(o.item) < o.count) throw new IllegalArgumentException("Make room in your bag first.");
        state.consume(o.pay, o.price);
        state.give(o.item, o.count);
        return "Traded " + o.price + " " + words(o.pay) + " for " + o.count + " " + words(o.item) + ".";
    }

    private static String words(String id) { return id.replace('_', ' '); }
}
