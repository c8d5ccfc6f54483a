package com.tallania.assets;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tallania.player.Appearance;
import com.tallania.render.ExpeditionArt;
import com.tallania.render.PawnPoses;

/** STUB */
public final class GameAssets {
    public static final class Ui { public NinePatch button, pressed, table, slot, paper; }
    public Texture pixel;
    public PawnPoses pawnPoses;
    public ExpeditionArt expeditionArt;
    public final Ui ui = new Ui();
    public Animation<TextureRegion> sheepIdleLeft, sheepIdleRight, sheepGrazeLeft, sheepGrazeRight, sheepWalkLeft, sheepWalkRight;
    public TextureRegion pawnFrame(Appearance look, boolean walking, boolean left, float time) { return null; }
    public TextureRegion itemIcon(String id) { return null; }
}
