package com.tallania.save;

import com.tallania.player.Appearance;
import com.tallania.player.GameMode;
import com.tallania.world.Difficulty;

/**
 * A saved world as listed on the Worlds page. id names its folder and stays when the world is
 * renamed; landscape is the generator profile, 0 classic and 1 varied.
 */
public record WorldInfo(String id, String name, long seed, GameMode mode, Difficulty difficulty, Appearance appearance, int landscape) {
}
