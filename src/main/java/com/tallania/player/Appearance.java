/*
 * Fixed set of five pawn colour variants, each with a display label.
 */
package com.tallania.player;

public enum Appearance {
    BLUE("Blue"), RED("Red"), PURPLE("Purple"), YELLOW("Yellow"), BLACK("Black");
    public static final Appearance[] ALL = values();
    public final String label;
    Appearance(String label) { this.label = label; }
}
