/*
 * Five terrain kinds with display names; ALL caches values() so callers avoid a new array each
 * call.
 */
package com.tallania.world;

public enum Landform {
    LOWLAND, HIGHLANDS, BADLANDS, FROSTLAND, COAST;
    public static final Landform[] ALL = values();
    public String label() { return switch (this) { case LOWLAND -> "Lowland"; case HIGHLANDS -> "Highlands";
        case BADLANDS -> "Ochre badlands"; case FROSTLAND -> "Frostland"; case COAST -> "Lakeshore"; }; }
}
