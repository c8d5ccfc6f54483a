/*
 * Lists the decoration kinds, each with an asset name, width, height, frame count, footY and
 * radius, and gives each kind a one-byte id.
 */
package com.tallania.world;

public enum DecorationType {
    PINE("tree-1", 192, 256, 8, 235, 13),
    TALL_PINE("tree-2", 192, 256, 8, 243, 13),
    BIRCH("tree-3", 192, 192, 8, 160, 11),
    AUTUMN_TREE("tree-4", 192, 192, 8, 160, 11),
    BUSH("bush-1", 128, 128, 8, 77, 0), SMALL_BUSH("bush-2", 128, 128, 8, 74, 0),
    REEDS("bush-3", 128, 128, 8, 82, 0), SMALL_REEDS("bush-4", 128, 128, 8, 77, 0),
    ROCK_1("rock-1", 64, 64, 1, 49, 14), ROCK_2("rock-2", 64, 64, 1, 51, 19),
    ROCK_3("rock-3", 64, 64, 1, 50, 16), ROCK_4("rock-4", 64, 64, 1, 54, 21);
    public static final DecorationType[] ALL = values();
    public final String asset;
    public final int width, height, frames, footY, radius;

    DecorationType(String asset, int w, int h, int frames, int footY, int radius) {
        this.asset = asset;
        width = w;
        height = h;
        this.frames = frames;
        this.footY = footY;
        this.radius = radius;
    }

    /**
     * Ids follow declaration order starting at 1, from PINE as 1 to ROCK_4 as 12. This leaves 0
     * unused and means reordering constants changes ids.
     */
    public byte id() {
        return (byte) (ordinal() + 1);
    }
}
