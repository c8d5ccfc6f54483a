/*
 * Holds the fixed catalog of placeable and carried items as an ordered list of records and indexes
 * it by id once, when the class initializes. ALL is declared first, so it is fully built before
 * the static block copies it into the map, and that block rejects a repeated id by failing class
 * initialization. Lookups go through find, which normalizes prefixed and alias ids before an exact
 * map lookup, and ids exposes the keys in the same order as ALL. Everything is static and the map
 * is written only during initialization.
 */
package com.tallania.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ItemCatalog {
    /**
     * The four ints are a rectangle paired with the asset path; entries sharing one image, such as
     * the many sandbox-atlas.png items, carry different x, y, width and height values. food is
     * nonzero only for Food group entries in ALL: cooked_meat 8, trail_ration 12, fish 4, bread 10
     * and cooked_fish 8; the 12 for trail_ration matches the hint text Gear shows for it.
     */
    public record Item(String id,String label,String group,String asset,int x,int y,int width,int height,int food) {}

    /**
     * List.of yields an unmodifiable list that rejects null elements, and its declaration order is
     * the order ids returns. Several ids deliberately share an asset and rectangle, for example
     * stone, rock_1, stone_floor and campfire all use rock-1.png at 15,25,32,26, so identical
     * pictures do not imply identical ids.
     */
    public static final List<Item> ALL = List.of(
        new Item("stone","Stone","Resources","assets/rock-1.png",15,25,32,26,0),
        new Item("wood","Wood","Resources","assets/item-wood.png",9,18,47,28,0),
        new Item("wood_bundle","Wood bundle","Resources","assets/item-wood_bundle.png",5,3,57,57,0),
        new Item("meat","Raw meat","Resources","assets/item-meat.png",9,16,47,36,0),
        new Item("gold_nugget","Gold nugget","Resources","assets/item-gold_nugget.png",51,49,24,26,0),
        new Item("coin","Coin","Resources","assets/item-coin.png",4,4,55,52,0),
        new Item("hammer","Hammer","Tools","assets/item-hammer.png",20,17,28,28,0),
        new Item("axe","Axe","Tools","assets/item-axe.png",18,20,27,23,0),
        new Item("knife","Knife","Tools","assets/item-knife.png",23,22,19,20,0),
        new Item("pickaxe","Pickaxe","Tools","assets/item-pickaxe.png",21,19,23,25,0),
        new Item("sword","Sword","Tools","assets/item-sword.png",3,5,57,56,0),
        new Item("shield","Shield","Tools","assets/item-shield.png",0,3,63,60,0),
        new Item("leaf","Leaf","Nature","assets/item-leaf.png",11,8,43,51,0),
        new Item("gold_ore_1","Gold ore 1","Resources","assets/item-gold_ore_1.png",48,50,32,29,0),
        new Item("gold_ore_2","Gold ore 2","Resources","assets/item-gold_ore_2.png",49,47,33,28,0),
        new Item("gold_ore_3","Gold ore 3","Resources","assets/item-gold_ore_3.png",34,36,58,52,0),
        new Item("gold_ore_4","Gold ore 4","Resources","assets/item-gold_ore_4.png",35,31,63,55,0),
        new Item("gold_ore_5","Gold ore 5","Resources","assets/item-gold_ore_5.png",28,20,74,80,0),
        new Item("gold_ore_6","Gold ore 6","Resources","assets/item-gold_ore_6.png",17,17,92,81,0),
        new Item("rock_1","Rock 1","Terrain","assets/rock-1.png",15,25,32,26,0),
        new Item("rock_2","Rock 2","Terrain","assets/rock-2.png",7,17,50,36,0),
        new Item("rock_3","Rock 3","Terrain","assets/rock-3.png",14,23,39,29,0),
        new Item("rock_4","Rock 4","Terrain","assets/rock-4.png",2,14,59,42,0),
        new Item("grass","Grass","Terrain","assets/grass.png",64,64,64,64,0),
        new Item("grass_2","Woodland grass","Terrain","assets/grass-2.png",64,64,64,64,0),
        new Item("grass_3","Birch grass","Terrain","assets/grass-3.png",64,64,64,64,0),
        new Item("grass_4","Dry grass","Terrain","assets/grass-4.png",64,64,64,64,0),
        new Item("grass_5","Wetland grass","Terrain","assets/grass-5.png",64,64,64,64,0),
        new Item("pine","Pine","Nature","assets/tree-1.png",37,51,119,190,0),
        new Item("tall_pine","Tall pine","Nature","assets/tree-2.png",43,5,106,244,0),
        new Item("birch","Birch","Nature","assets/tree-3.png",51,24,90,146,0),
        new Item("autumn_tree","Autumn tree","Nature","assets/tree-4.png",56,46,80,122,0),
        new Item("bush","Bush","Nature","assets/bush-1.png",31,33,67,46,0),
        new Item("small_bush","Small bush","Nature","assets/bush-2.png",41,42,46,34,0),
        new Item("reeds","Reeds","Nature","assets/bush-3.png",23,25,78,59,0),
        new Item("small_reeds","Small reeds","Nature","assets/bush-4.png",40,37,46,42,0),
        new Item("stump_1","Stump 1","Nature","assets/item-stump_1.png",75,200,48,40,0),
        new Item("stump_2","Stump 2","Nature","assets/item-stump_2.png",73,210,43,35,0),
        new Item("stump_3","Stump 3","Nature","assets/item-stump_3.png",85,197,24,35,0),
        new Item("stump_4","Stump 4","Nature","assets/item-stump_4.png",86,202,26,26,0),
        new Item("house_1","House 1","Decorations","assets/house1.png",8,16,112,157,0),
        new Item("house_2","House 2","Decorations","assets/house2.png",0,23,128,155,0),
        new Item("house_3","House 3","Decorations","assets/house3.png",3,37,122,135,0),
        new Item("castle","Castle","Decorations","assets/castle.png",4,41,312,208,0),
        new Item("sheep","Sheep","Decorations","assets/sheep-idle.png",41,40,45,44,0),
        new Item("wood_floor","Wood floor","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("wood_wall","Wood wall","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("wood_door","Wood door","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("stone_floor","Stone floor","Building","assets/rock-1.png",15,25,32,26,0),
        new Item("stone_wall","Stone wall","Building","assets/rock-1.png",15,25,32,26,0),
        new Item("planks","Planks","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("workbench","Workbench","Building","assets/item-hammer.png",20,17,28,28,0),
        new Item("torch","Torch","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("fence","Fence","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("gate","Gate","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("stone_path","Stone path","Building","assets/rock-1.png",15,25,32,26,0),
        new Item("coal","Coal","Resources","assets/rock-4.png",0,0,64,64,0),
        new Item("cooked_meat","Cooked meat","Food","assets/item-meat.png",0,0,64,64,8),
        new Item("brick_wall","Brick wall","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("brick_floor","Brick floor","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("dark_floor","Dark wood floor","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("window","Window wall","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("bed","Bed","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("chair","Chair","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("chest","Chest","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("furnace","Furnace","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("rug","Rug","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("lantern","Lantern","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("rift_gate","Rift Gate","Building","assets/rock-4.png",0,0,64,64,0),
        new Item("riftstone","Riftstone","Resources","assets/rock-3.png",0,0,64,64,0),
        new Item("spark_striker","Spark striker","Tools","assets/item-hammer.png",20,17,28,28,0),
        new Item("gilded_sword","Gilded sword","Tools","assets/item-sword.png",3,5,57,56,0),
        new Item("bow","Bow","Tools","assets/archer-shoot.png",112,78,16,46,0),
        new Item("arrow","Arrow","Resources","assets/arrow.png",10,26,43,12,0),
        new Item("stairs","Wood stairs","Building","assets/building-stairs.png",225,127,467,770,0),
        new Item("iron_ore","Iron ore","Resources","assets/rock-2.png",0,0,64,64,0),
        new Item("iron_ingot","Iron ingot","Resources","assets/item-gold_nugget.png",51,49,24,26,0),
        new Item("steel_sword","Steel sword","Tools","assets/item-sword.png",3,5,57,56,0),
        new Item("steel_axe","Steel axe","Tools","assets/item-axe.png",18,20,27,23,0),
        new Item("steel_pickaxe","Steel pickaxe","Tools","assets/item-pickaxe.png",21,19,23,25,0),
        new Item("ancient_shard","Ancient shard","Resources","assets/item-gold_nugget.png",51,49,24,26,0),
        new Item("relic_blade","Relic blade","Tools","assets/item-sword.png",3,5,57,56,0),
        new Item("treasure_clue","Treasure clue","Discoveries","assets/item-leaf.png",11,8,43,51,0),
        new Item("trail_ration","Trail ration","Food","assets/item-meat.png",9,16,47,36,12),
        new Item("sign","Wood sign","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("bookshelf","Bookshelf","Building","assets/item-wood.png",9,18,47,28,0),
        new Item("campfire","Campfire","Building","assets/rock-1.png",15,25,32,26,0),
        new Item("farmland","Garden bed","Building","assets/sandbox-atlas.png",46,53,241,227,0),
        new Item("wheat_seed","Wheat seeds","Building","assets/sandbox-atlas.png",355,645,266,264,0),
        new Item("wheat","Wheat","Resources","assets/sandbox-atlas.png",46,645,241,264,0),
        new Item("ditch","Dry canal","Building","assets/sandbox-atlas.png",46,53,241,227,0),
        new Item("water_channel","Irrigation canal","Building","assets/sandbox-atlas.png",960,53,257,227,0),
        new Item("bridge","Wood bridge","Building","assets/sandbox-atlas.png",46,53,241,227,0),
        new Item("earth_fill","Earth fill","Building","assets/sandbox-atlas.png",46,53,241,227,0),
        new Item("spike_trap","Spike trap","Building","assets/sandbox-atlas.png",46,970,241,219,0),
        new Item("feeder","Animal feeder","Building","assets/sandbox-atlas.png",355,970,266,219,0),
        new Item("rope_ladder","Mine ladder","Tools","assets/sandbox-atlas.png",355,356,266,241,0),
        new Item("archer_tower","Archer tower","Building","assets/sandbox-atlas.png",960,645,257,264,0),
        new Item("fishing_rod","Fishing rod","Tools","assets/sandbox-atlas.png",46,356,241,241,0),
        new Item("grappling_hook","Grappling hook","Tools","assets/sandbox-atlas.png",355,356,266,241,0),
        new Item("mining_bomb","Dynamite","Tools","assets/sandbox-atlas.png",671,356,234,241,0),
        new Item("tide_boots","Tide boots","Tools","assets/sandbox-atlas.png",960,356,257,241,0),
        new Item("fish","Fresh fish","Food","assets/sandbox-atlas.png",671,645,234,264,4),
        new Item("guardian_idol","Grove guardian idol","Tools","assets/sandbox-atlas.png",960,645,257,264,0),
        new Item("ember_idol","Cinder sovereign idol","Tools","assets/sandbox-atlas.png",960,970,257,219,0),
        new Item("aquamarine","Aquamarine","Resources","assets/sandbox-atlas.png",671,970,234,219,0),
        new Item("ember_crown","Ember crown","Tools","assets/sandbox-atlas.png",960,970,257,219,0),
        new Item("bread","Trail bread","Food","assets/sandbox-atlas.png",46,645,241,264,10),
        new Item("trader_cabin","Trader cabin","Building","assets/house2.png",0,23,128,155,0),
        new Item("cooked_fish","Cooked fish","Food","assets/sandbox-atlas.png",671,645,234,264,8));
    /**
     * A LinkedHashMap keeps insertion order, which is what lets ids mirror the order of ALL; a
     * plain HashMap would scramble it.
     */
    private static final Map<String,Item> BY_ID = new LinkedHashMap<>();
    static { for (Item item : ALL) if (BY_ID.put(item.id(), item) != null) throw new IllegalStateException("Duplicate item"); }
    /**
     * Resolves an id, accepting a "minecraft:" or "tallania:" prefix and the wood_roof and
     * slate_roof aliases. It never returns null: unknown ids throw IllegalArgumentException and a
     * null id throws NullPointerException.
     */
    public static Item find(String id) {
        // Aliases are applied both before and after prefix stripping, so "wood_roof" and
        // "tallania:wood_roof" both resolve to planks.
        if (id.equals("wood_roof")) id = "planks";
        // This first pass sees the caller's exact string, so unprefixed aliases are already
        // rewritten before the prefix test below.
        if (id.equals("slate_roof")) id = "stone";
        // Each prefix is cut at its own length, 10 for "minecraft:" and 9 for "tallania:", so
        // both "minecraft:stone" and "tallania:stone" become "stone". A bare prefix leaves an
        // empty key, which then fails the lookup below.
        String key = id.startsWith("minecraft:") ? id.substring(10) : id.startsWith("tallania:") ? id.substring(9) : id;
        // Only one prefix is stripped, so "tallania:minecraft:stone" leaves "minecraft:stone" and
        // fails the lookup; this second alias pass catches prefixed aliases, so
        // "minecraft:slate_roof" becomes "slate_roof" and then "stone".
        if (key.equals("wood_roof")) key = "planks";
        if (key.equals("slate_roof")) key = "stone";
        // The map lookup is exact and case-sensitive, so "Stone" or " stone" with a leading space
        // returns null and reaches the throw below.
        Item item = BY_ID.get(key);
        // The message quotes id, which is the caller's string after the first alias pass but
        // before prefix stripping, so "minecraft:gem" is reported with its prefix intact.
        if (item == null) throw new IllegalArgumentException("Unknown item: " + id + ". Use /give autocomplete or E in creative.");
        return item;
    }
    /**
     * Returns an unmodifiable snapshot in catalog order, so callers cannot change the index
     * through it; its size equals ALL.size() because duplicates were rejected at initialization.
     */
    public static List<String> ids() { return List.copyOf(BY_ID.keySet()); }
    /**
     * The private constructor keeps the class from being instantiated, since all state and
     * behavior are static.
     */
    private ItemCatalog() {}
}
