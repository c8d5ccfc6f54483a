/*
 * Lists every blueprint with its label, icon id, material id, cost and footprint, and classifies
 * each one through predicates that build on one another. layer() uses decoration(), and solid()
 * uses stairs(), decoration() and layer(). line() uses layer() and wall(). BUILDABLE is the subset
 * offered for placement, and material() searches only that subset. key() and id() convert between
 * lower-case save strings and ordinals.
 */
package com.tallania.construction;

import com.tallania.world.DecorationType;

import java.util.Locale;

/** A blueprint: what the player is placing, what it costs, where it sits. */
public enum BuildType {
	/**
	 * Arguments are label, icon, material, cost, width and height. For example, TOWER's footprint
	 * is 5 wide and 3 high.
	 */
	FLOOR("Wood floor", "wood_floor", "wood_floor", 1, 1, 1),
	FENCE("Fence", "fence", "wood", 2, 1, 1),
	GATE("Gate", "gate", "wood", 4, 1, 1),
	SHELTER("Shelter", "house_1", "wood", 24, 2, 2),
	CABIN("Cabin", "house_2", "wood", 32, 2, 2),
	PATH("Stone path", "stone_path", "stone", 2, 1, 1),
	WOOD_WALL("Wood wall", "wood_wall", "wood_wall", 1, 1, 1),
	STONE_FLOOR("Stone floor", "stone_floor", "stone_floor", 1, 1, 1),
	STONE_WALL("Stone wall", "stone_wall", "stone_wall", 1, 1, 1),
	DOOR("Wood door", "wood_door", "wood_door", 1, 1, 1),
	TABLE("Workbench", "workbench", "workbench", 1, 1, 1),
	TORCH("Torch", "torch", "torch", 1, 1, 1),
	BRICK_WALL("Brick wall", "brick_wall", "brick_wall", 1, 1, 1),
	BRICK_FLOOR("Brick floor", "brick_floor", "brick_floor", 1, 1, 1),
	DARK_FLOOR("Dark wood floor", "dark_floor", "dark_floor", 1, 1, 1),
	WINDOW("Window wall", "window", "window", 1, 1, 1),
	BED("Bed", "bed", "bed", 1, 1, 1),
	CHAIR("Chair", "chair", "chair", 1, 1, 1),
	CHEST("Chest", "chest", "chest", 1, 1, 1),
	FURNACE("Furnace", "furnace", "furnace", 1, 1, 1),
	RUG("Rug", "rug", "rug", 1, 1, 1),
	LANTERN("Lantern", "lantern", "lantern", 1, 1, 1),
	WOOD_ROOF("Wood roof", "wood_roof", "wood_roof", 1, 1, 1),
	SLATE_ROOF("Slate roof", "slate_roof", "slate_roof", 1, 1, 1),
	RIFT_GATE("Rift Gate", "rift_gate", "rift_gate", 1, 3, 3),
	PINE("Pine", "pine", "pine", 1, 1, 1),
	TALL_PINE("Tall pine", "tall_pine", "tall_pine", 1, 1, 1),
	BIRCH("Birch", "birch", "birch", 1, 1, 1),
	AUTUMN_TREE("Autumn tree", "autumn_tree", "autumn_tree", 1, 1, 1),
	BUSH("Bush", "bush", "bush", 1, 1, 1),
	SMALL_BUSH("Small bush", "small_bush", "small_bush", 1, 1, 1),
	REEDS("Reeds", "reeds", "reeds", 1, 1, 1),
	SMALL_REEDS("Small reeds", "small_reeds", "small_reeds", 1, 1, 1),
	BOULDER("Boulder", "rock_1", "rock_1", 1, 1, 1),
	LARGE_BOULDER("Large boulder", "rock_2", "rock_2", 1, 1, 1),
	CRAG("Crag", "rock_3", "rock_3", 1, 1, 1),
	STAIRS_UP("Stairs up", "stairs", "stairs", 1, 1, 2),
	STAIRS_DOWN("Stairs down", "stairs", "stairs", 1, 1, 2),
	SIGN("Wood sign", "sign", "sign", 1, 1, 1),
	BOOKSHELF("Bookshelf", "bookshelf", "bookshelf", 1, 1, 1),
	CAMPFIRE("Campfire", "campfire", "campfire", 1, 1, 1),
	FARMLAND("Garden bed", "farmland", "farmland", 1, 1, 1),
	CROP("Wheat seeds", "wheat_seed", "wheat_seed", 1, 1, 1),
	RIPE_CROP("Ripe wheat", "wheat", "wheat_seed", 1, 1, 1),
	DITCH("Dry canal", "ditch", "ditch", 1, 1, 1),
	CHANNEL("Irrigation canal", "water_channel", "ditch", 1, 1, 1),
	BRIDGE("Wood bridge", "bridge", "bridge", 1, 1, 1),
	EARTH("Earth fill", "earth_fill", "earth_fill", 1, 1, 1),
	SPIKE_TRAP("Spike trap", "spike_trap", "spike_trap", 1, 1, 1),
	FEEDER("Animal feeder", "feeder", "feeder", 1, 1, 1),
	MINE_SHAFT("Mine ladder", "rope_ladder", "rope_ladder", 1, 1, 1),
	TOWER("Archer tower", "archer_tower", "archer_tower", 1, 5, 3),
	MARKET("Trader cabin", "trader_cabin", "trader_cabin", 1, 2, 2);

	/**
	 * ALL comes from values() in declaration order, so ALL[i].ordinal() == i. id() returns these
	 * ordinals, so reordering or inserting constants shifts the ints it produces.
	 */
	public static final BuildType[] ALL = values();

	/** The roofs are retired: they stay in ALL but are left out of BUILDABLE. */
	public boolean retired() {
		return this == WOOD_ROOF || this == SLATE_ROOF;
	}

	/**
	 * Besides the two roofs, SHELTER, CABIN, RIPE_CROP, CHANNEL and MINE_SHAFT are also absent, so
	 * material() can never return them.
	 */
	public static final BuildType[] BUILDABLE = {FLOOR, WOOD_WALL, DOOR, STONE_FLOOR, STONE_WALL,
			PATH, FENCE, GATE, TABLE, TORCH, BRICK_WALL, BRICK_FLOOR, DARK_FLOOR, WINDOW, BED,
			CHAIR, CHEST, FURNACE, RUG, LANTERN, RIFT_GATE,
			PINE, TALL_PINE, BIRCH, AUTUMN_TREE, BUSH, SMALL_BUSH, REEDS, SMALL_REEDS,
			BOULDER, LARGE_BOULDER, CRAG, STAIRS_UP, STAIRS_DOWN, SIGN, BOOKSHELF, CAMPFIRE,
			FARMLAND, CROP, DITCH, BRIDGE, EARTH, SPIKE_TRAP, FEEDER, TOWER, MARKET};

	/** The buildable blueprint whose icon is the given id — null if none. */
	public static BuildType material(String id) {
		// The scan stops at the first match in BUILDABLE order. Because STAIRS_UP and STAIRS_DOWN
		// share the icon "stairs", the lookup yields STAIRS_UP. A null id matches nothing and
		// returns null.
		for (BuildType t : BUILDABLE) if (t.icon.equals(id)) return t;
		return null;
	}

	public final String label;
	public final String icon;
	public final String material;
	public final int cost;
	/** Footprint width and height. */
	public final int width, height;

	BuildType(String label, String icon, String material, int cost, int width, int height) {
		this.label = label;
		this.icon = icon;
		this.material = material;
		this.cost = cost;
		this.width = width;
		this.height = height;
	}

	/** A staircase blueprint. */
	public boolean stairs() {
		return this == STAIRS_UP || this == STAIRS_DOWN;
	}

	/** The storeys a step up/down adds. */
	public int storeyDelta() {
		// This only means something after stairs() has been checked. Every type other than
		// STAIRS_UP yields -1, not just STAIRS_DOWN.
		return this == STAIRS_UP ? 1 : -1;
	}

	/** The world scenery this blueprint places, or null. */
	public DecorationType decoration() {
		return switch (this) {
			case PINE -> DecorationType.PINE;
			case TALL_PINE -> DecorationType.TALL_PINE;
			case BIRCH -> DecorationType.BIRCH;
			case AUTUMN_TREE -> DecorationType.AUTUMN_TREE;
			case BUSH -> DecorationType.BUSH;
			case SMALL_BUSH -> DecorationType.SMALL_BUSH;
			case REEDS -> DecorationType.REEDS;
			case SMALL_REEDS -> DecorationType.SMALL_REEDS;
			case BOULDER -> DecorationType.ROCK_1;
			case LARGE_BOULDER -> DecorationType.ROCK_2;
			case CRAG -> DecorationType.ROCK_3;
			default -> null;
		};
	}

	/** The sandbox sprite index for farming, canal and trap blueprints, or -1. */
	public int sandboxSprite() {
		return switch (this) {
			// FARMLAND and DITCH share sprite 0. CROP becomes 1 and RIPE_CROP becomes 2, so growth
			// advances the index by one.
			case FARMLAND, DITCH -> 0;
			case CROP -> 1;
			case RIPE_CROP -> 2;
			case CHANNEL -> 3;
			case SPIKE_TRAP -> 12;
			case FEEDER -> 13;
			default -> -1;
		};
	}

	public Layer layer() {
		// The checks run top to bottom and the first match wins. BRIDGE stops here as FLOOR.
		// Scenery reaches OBJECT at the decoration test before the roof check. Anything matching
		// no test falls to STRUCTURE, for example FENCE, GATE, DOOR, walls, stairs, houses and
		// RIFT_GATE.
		if (this == FARMLAND || this == DITCH || this == CHANNEL
				|| this == BRIDGE || this == EARTH) return Layer.FLOOR;
		if (this == CROP || this == RIPE_CROP || this == SPIKE_TRAP
				|| this == FEEDER || this == MINE_SHAFT
				|| this == TOWER) return Layer.OBJECT;
		if (decoration() != null) return Layer.OBJECT;
		if (this == WOOD_ROOF || this == SLATE_ROOF) return Layer.ROOF;
		if (this == FLOOR || this == PATH || this == STONE_FLOOR || this == BRICK_FLOOR
				|| this == DARK_FLOOR || this == RUG)
			return Layer.FLOOR;
		if (this == TABLE || this == TORCH || this == BED || this == CHAIR
				|| this == CHEST || this == FURNACE || this == LANTERN
				|| this == SIGN || this == BOOKSHELF || this == CAMPFIRE)
			return Layer.OBJECT;
		return Layer.STRUCTURE;
	}

	/** Wall pieces, including the window wall. */
	public boolean wall() {
		return this == WOOD_WALL || this == STONE_WALL || this == BRICK_WALL
				|| this == WINDOW;
	}

	public boolean door() {
		return this == GATE || this == DOOR;
	}

	/** Whether a colonist must walk around it. */
	public boolean solid() {
		// Stairs, crops, traps and ladders are walked onto.
		if (stairs() || this == CROP || this == RIPE_CROP || this == SPIKE_TRAP
				|| this == MINE_SHAFT) return false;
		// Scenery is solid when its decoration has a radius; other blueprints when they rise above the ground.
		if (decoration() != null) return decoration().radius > 0;
		// Examples: TABLE is OBJECT, so it is solid. TORCH is OBJECT but is excluded here, so it
		// can be walked through. PATH is FLOOR, so it is not solid. FENCE is STRUCTURE, so it is
		// solid. Stairs never reach this line, because the first test returns false for them.
		return layer() != Layer.ROOF && layer() != Layer.FLOOR
				&& this != TORCH && this != LANTERN;
	}

	/** Save id: the enum name, lower-case. */
	public String key() {
		return name().toLowerCase(Locale.ROOT);
	}

	public static int id(String key) {
		// "harvested" gets -1, which no constant's ordinal can equal. A null key throws
		// NullPointerException here.
		if (key.equals("harvested")) return -1;
		for (BuildType t : ALL) if (t.key().equals(key)) return t.ordinal();
		// The key must be exactly some constant's lower-case name. For example, "stone_wall"
		// resolves to STONE_WALL's ordinal. Mixed case or a trailing space lands here.
		throw new IllegalArgumentException("Unknown build: " + key);
	}

	/** Whole-house blueprints. */
	public boolean house() {
		return this == SHELTER || this == CABIN || this == MARKET;
	}

	/** True for plans that fill a strip of tiles. */
	public boolean line() {
		// FLOOR-layer plans (including RUG, BRIDGE and FARMLAND), roofs, the four wall pieces and
		// FENCE qualify. GATE is STRUCTURE and not a wall, so it is placed singly.
		return layer() == Layer.ROOF || layer() == Layer.FLOOR
				|| wall() || this == FENCE;
	}
}
