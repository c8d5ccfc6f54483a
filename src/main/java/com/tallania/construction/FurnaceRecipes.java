package com.tallania.construction;

import java.util.List;

/** Furnace recipes, looked up by input item name, and fuel burn times. */
public final class FurnaceRecipes {

	public record Recipe(String input, String output, int count, float seconds) {
	}

	public static final List<Recipe> ALL = List.of(
			new Recipe("meat", "cooked_meat", 1, 6f),
			new Recipe("gold_ore_1", "gold_nugget", 2, 6f),
			new Recipe("iron_ore", "iron_ingot", 1, 8f),
			new Recipe("fish", "cooked_fish", 1, 6f));

	/** The longest recipe time, derived from ALL. */
	public static final float MAX_SECONDS = (float) ALL.stream()
			.mapToDouble(Recipe::seconds).max().orElse(6);

	/** Cook time for the input, or 6 seconds if no recipe matches. */
	public static float duration(String input) {
		Recipe r = find(input);
		// The 6-second fallback equals most recipes; only iron ore takes 8.
		return r == null ? 6f : r.seconds();
	}

	public static Recipe find(String input) {
		// First match wins; a null input matches nothing and gives null.
		for (Recipe r : ALL) if (r.input().equals(input)) return r;
		return null;
	}

	/** Seconds of flame one unit of the item gives, or 0 if it is not fuel. */
	public static float fuelSeconds(String item) {
		return switch (item) {
			// One coal at 24 seconds covers three iron ingots at 8 each; a null item throws in
			// this string switch.
			case "coal" -> 24f;
			case "wood", "planks" -> 6f;
			case "wood_bundle" -> 18f;
			default -> 0f;
		};
	}

	private FurnaceRecipes() {
	}
}
