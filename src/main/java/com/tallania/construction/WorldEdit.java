package com.tallania.construction;

/**
 * One placed piece, anchored at a tile. type is a BuildType ordinal, or -1 for a generated
 * decoration that was harvested.
 */
public record WorldEdit(int x, int y, int type, int rotation, boolean open) {
    public BuildType kind() { return type < 0 ? null : BuildType.ALL[type]; }
    public Layer layer() { return type < 0 ? Layer.SCENERY : kind().layer(); }
}
