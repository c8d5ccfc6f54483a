/*
 * Two player modes, parsed case-insensitively from a name or digit, where 1 means creative and 0
 * survival; anything else throws.
 */
package com.tallania.player;

import java.util.Locale;

/** Player game modes. */
public enum GameMode {
    CREATIVE, SURVIVAL;

    public static GameMode parse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "creative", "1" -> CREATIVE;
            case "survival", "0" -> SURVIVAL;
            default -> throw new IllegalArgumentException("Mode must be creative or survival.");
        };
    }
}
