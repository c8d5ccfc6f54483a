/*
 * Classifies item id strings into tool and weapon kinds and derives each one's melee damage and a
 * short hint line from fixed string comparisons. The predicates are the building blocks: base and
 * weapon are built from sword, damage uses axe, and hint uses weapon and damage before falling
 * back to per-item text. All methods are static and compare exact, case-sensitive ids, so a null
 * item throws NullPointerException from equals.
 */
package com.tallania.item;

public final class Gear {
    public static String base(String item) {
        // Steel axe and steel pickaxe collapse to their plain kind and every sword id collapses to
        // "sword", so "relic_blade" gives "sword", while an id outside these, such as "knife" or
        // "steel_pickaxe" misspelled, is returned as is.
        return item.equals("steel_axe") ? "axe" : item.equals("steel_pickaxe") ? "pickaxe" : sword(item) ? "sword" : item;
    }
    public static boolean axe(String item) { return item.equals("axe") || item.equals("steel_axe"); }
    public static boolean pickaxe(String item) { return item.equals("pickaxe") || item.equals("steel_pickaxe"); }
    public static boolean sword(String item) {
        return item.equals("sword") || item.equals("gilded_sword")
            || item.equals("steel_sword") || item.equals("relic_blade");
    }
    /**
     * Axes count as tools here, not weapons, so an axe's hint comes from the switch below rather
     * than a damage line.
     */
    public static boolean weapon(String item) { return sword(item) || item.equals("knife"); }
    public static int damage(String item) {
        // Checks run top to bottom, so any id that is not a weapon or axe falls through to 2; for
        // example "pickaxe" or "stone" yields 2, "steel_axe" 4 and "axe" 3.
        return item.equals("relic_blade") ? 10 : item.equals("steel_sword") ? 7
            : item.equals("gilded_sword") ? 8 : item.equals("sword") ? 5
            : item.equals("knife") ? 4 : axe(item) ? (item.equals("steel_axe") ? 4 : 3) : 2;
    }
    public static String hint(String item) {
        // Weapons return here first, so sword and knife ids never reach the switch; "steel_sword"
        // gives "7 damage | Left attack | Right guard with shield".
        if (weapon(item)) return damage(item) + " damage | Left attack | Right guard with shield";
        return switch (item) {
            case "axe" -> "Fells trees quickly";
            case "steel_axe" -> "Gather in two hits instead of three";
            case "pickaxe" -> "Mines stone, coal and gold ore";
            case "steel_pickaxe" -> "Gather in two hits instead of three";
            case "hammer" -> "Break placed pieces quickly";
            case "shield" -> "Hold right to guard | Space dodge";
            case "gold_ore_1" -> "Smelt with coal near a furnace (C)";
            case "gold_nugget" -> "Forge a gilded sword at a workbench";
            case "iron_ore" -> "Smelt in a furnace; forge steel tools at home";
            case "iron_ingot" -> "Steel equipment: use a workbench (C)";
            case "ancient_shard" -> "Expedition relic; forge a relic blade";
            case "treasure_clue" -> "F: read a clue and mark the map";
            case "trail_ration" -> "Restores 12 hunger; prepare at a workbench";
            case "leaf" -> "Hold to lure animals | F nearby to feed";
            case "wheat" -> "F: feed animals or load a feeder; bake bread at a workbench";
            case "wheat_seed" -> "B: plant in a garden bed; water speeds growth";
            case "ember_idol" -> "F: summon an optional boss on clear ground";
            case "ember_crown" -> "Carry to reduce incoming damage";
            case "tide_boots" -> "Carry in your bag to walk across water";
            case "mining_bomb" -> "Left-click: ignite and throw; 2s fuse; blast destroys nearby objects";
            case "rope_ladder" -> "F: open a paired cave entrance (uses two ladders)";
            case "grappling_hook" -> "F: pull to the pointed clear ledge (up to 6 tiles)";
            case "fishing_rod" -> "F near water: cast; F again when BITE appears";
            case "guardian_idol" -> "F: summon an optional boss on clear ground";
            // Any id without a listed hint, including unknown ids, gets an empty string rather
            // than null.
            default -> "";
        };
    }
    private Gear() {}
}
