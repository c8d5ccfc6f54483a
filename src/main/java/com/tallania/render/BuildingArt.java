/*
 * Builds all Building Mode textures once, at construction. Wall and floor materials are resampled
 * from a material sheet into one tile atlas with sixteen columns, one per neighbour bitmask;
 * furniture, stairs and gates are each sampled into their own small texture. regions, icons and
 * heights are filled per BuildType ordinal, and object, draw and icon read them back. They fall
 * back to SandboxArt frames or ExpeditionArt shaft art for types drawn from those sets. Every
 * texture is made through texture(), which records it so dispose frees it along with the sandbox
 * art.
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.construction.BuildType;
import com.tallania.construction.Layer;
import com.tallania.construction.WorldEdit;

import java.util.ArrayList;
import java.util.Arrays;

/** Building Mode's own art: tiles, furniture, stairs and gates. */
public final class BuildingArt implements Disposable {
    /**
     * Every texture this class creates, collected by texture() so dispose can free them all.
     */
    private final ArrayList<Texture> textures = new ArrayList<>();
    /**
     * Sixteen drawable frames per type. For tiles the index is the neighbour bitmask; for
     * furniture, index 0 is idle and index 1 is active or open, after every slot has first been
     * filled with the idle art.
     */
    private final TextureRegion[][] regions = new TextureRegion[BuildType.ALL.length][16];
    private final TextureRegion[] icons = new TextureRegion[BuildType.ALL.length];
    /**
     * Thin 6-pixel strips cut from each type's bitmask-0 tile, [0] from the left edge and [1] from
     * the right, drawn as the frame of an open door.
     */
    private final TextureRegion[][] doorJambs = new TextureRegion[BuildType.ALL.length][2];
    /**
     * Rift gate art, [0] closed and [1] open.
     */
    private final TextureRegion[] gates = new TextureRegion[2];
    /**
     * Drawn height in pixels of each furniture type, taken from maxH; zero means it was never set.
     */
    private final int[] heights = new int[BuildType.ALL.length];
    private final ExpeditionArt expedition;
    public final SandboxArt sandbox = new SandboxArt();

    /**
     * Uses the recorded furniture height when one is set, otherwise the decoration's footY,
     * otherwise 48; after construction, TABLE gives 44.
     */
    public int height(BuildType type) {
        return heights[type.ordinal()] > 0 ? heights[type.ordinal()]
                : type.decoration() != null ? type.decoration().footY : 48;
    }

    public BuildingArt(ExpeditionArt expedition) {
        this.expedition = expedition;
        Pixmap sheet = new Pixmap(Gdx.files.internal("assets/building-materials.png"));
        // One 64x64 cell per bitmask column (16 x 64 = 1024 wide) and one row per type. Blending
        // is off so drawn pixels replace what is there rather than mixing with it.
        Pixmap tiles = new Pixmap(1024, 64 * BuildType.ALL.length, Pixmap.Format.RGBA8888);
        tiles.setBlending(Pixmap.Blending.None);
        for (BuildType type : BuildType.ALL) {
            // Cell index into the material sheet, a 4-wide grid of 362-pixel squares. Material 6
            // starts at x = 2*362 = 724 and y = 1*362 = 362; types not listed use cell 0.
            int material = switch (type) {
                case FLOOR -> 0;
                case PATH, STONE_FLOOR -> 1;
                case BRICK_FLOOR -> 2;
                case DARK_FLOOR -> 3;
                case WOOD_ROOF -> 4;
                case SLATE_ROOF -> 5;
                case WOOD_WALL -> 6;
                case STONE_WALL -> 7;
                case BRICK_WALL -> 8;
                case WINDOW -> 9;
                default -> 0;
            };
            for (int bitmask = 0; bitmask < 16; bitmask++) {
                int sx = bitmask * 64;
                int sy = type.ordinal() * 64;
                // Each cell first gets the whole material square scaled from 362 down to 64
                // pixels.
                tiles.drawPixmap(sheet, material % 4 * 362, material / 4 * 362, 362, 362, sx, sy, 64, 64);
                // Walls then have a 16-pixel strip at x 24..39 redrawn from the source with its
                // axes swapped, so the grain runs crosswise. This happens in the top 16 rows when
                // bit 4 is set, and in the rows below when bit 8 is set, except for windows. Row
                // 32, for instance, reads source x offset 32*362/64 = 181.
                if (type.wall()) {
                    for (int y = 0; y < 64; y++) {
                        boolean highEdge = y < 16 && (bitmask & 4) != 0;
                        boolean openEdge = y >= 16 && (bitmask & 8) != 0 && type != BuildType.WINDOW;
                        if (highEdge || openEdge) {
                            for (int x = 24; x < 40; x++) {
                                tiles.drawPixel(sx + x, sy + y,
                                        sheet.getPixel(material % 4 * 362 + y * 362 / 64,
                                                material / 4 * 362 + (x - 24) * 362 / 64));
                            }
                        }
                    }
                }
            }
        }
        // The material sheet is only needed while the atlas is painted.
        sheet.dispose();
        Texture tilesTexture = texture(tiles);
        for (BuildType type : BuildType.ALL) {
            for (int i = 0; i < 16; i++) {
                regions[type.ordinal()][i] =
                        new TextureRegion(tilesTexture, i * 64, type.ordinal() * 64, 64, 64);
            }
        }
        // Jambs are cut from the bitmask-0 tile: x 0 and x 58 give the leftmost and rightmost 6
        // columns of the 64-pixel cell.
        for (BuildType type : BuildType.ALL) {
            for (int openSide = 0; openSide < 2; openSide++) {
                doorJambs[type.ordinal()][openSide] = new TextureRegion(
                        regions[type.ordinal()][0], openSide == 0 ? 0 : 58, 0, 6, 64);
            }
        }
        Pixmap furnitureSheet = new Pixmap(Gdx.files.internal("assets/building-furniture.png"));
        // Each call gives the source rectangle on the sheet, then the drawn size. A state 1 entry
        // must come after its state 0 entry, because state 0 overwrites all sixteen slots with the
        // idle art.
        furniture(furnitureSheet, BuildType.CHEST, 0, 46, 149, 286, 214, 56, 42);
        furniture(furnitureSheet, BuildType.CHEST, 1, 416, 86, 281, 277, 56, 55);
        furniture(furnitureSheet, BuildType.FURNACE, 0, 768, 57, 279, 312, 60, 67);
        furniture(furnitureSheet, BuildType.FURNACE, 1, 1129, 56, 280, 314, 60, 67);
        furniture(furnitureSheet, BuildType.TABLE, 0, 46, 488, 318, 220, 64, 44);
        furniture(furnitureSheet, BuildType.BED, 0, 432, 416, 258, 292, 48, 54);
        furniture(furnitureSheet, BuildType.CHAIR, 0, 817, 456, 180, 252, 36, 50);
        furniture(furnitureSheet, BuildType.LANTERN, 0, 1207, 484, 118, 216, 24, 44);
        furniture(furnitureSheet, BuildType.TORCH, 0, 113, 769, 154, 270, 20, 35);
        furniture(furnitureSheet, BuildType.DOOR, 0, 418, 740, 257, 284, 64, 71);
        furniture(furnitureSheet, BuildType.DOOR, 1, 756, 742, 267, 297, 64, 71);
        // The rug is a flat 64x64 floor tile, not upright furniture: it is sampled to 60x34 at
        // offset (2, 15), and only its slot 0 is set.
        Pixmap rugPixels = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        sample(furnitureSheet, rugPixels, 1093, 855, 323, 171, 2, 15, 60, 34);
        regions[BuildType.RUG.ordinal()][0] = new TextureRegion(texture(rugPixels));
        furnitureSheet.dispose();
        Pixmap itemSheet = new Pixmap(Gdx.files.internal("assets/expedition-furniture.png"));
        furniture(itemSheet, BuildType.SIGN, 0, 240, 156, 386, 493, 40, 52);
        furniture(itemSheet, BuildType.BOOKSHELF, 0, 776, 131, 620, 518, 60, 50);
        furniture(itemSheet, BuildType.CAMPFIRE, 0, 1520, 372, 483, 299, 56, 35);
        itemSheet.dispose();
        Pixmap stairSheet = new Pixmap(Gdx.files.internal("assets/building-stairs.png"));
        // Each stair type is sampled into a 64x128 texture, two tiles tall, and that single region
        // fills every frame and the icon.
        for (BuildType stair : new BuildType[] {BuildType.STAIRS_UP, BuildType.STAIRS_DOWN}) {
            Pixmap pixels = new Pixmap(64, 128, Pixmap.Format.RGBA8888);
            int left = stair == BuildType.STAIRS_UP ? 225 : 839;
            int width = stair == BuildType.STAIRS_UP ? 467 : 472;
            sample(stairSheet, pixels, left, 127, width, 770, 0, 0, 64, 128);
            TextureRegion icon = new TextureRegion(texture(pixels));
            Arrays.fill(regions[stair.ordinal()], icon);
            icons[stair.ordinal()] = icon;
        }
        stairSheet.dispose();
        Pixmap gateSheet = new Pixmap(Gdx.files.internal("assets/rift-gate.png"));
        // Closed (0) and open (1) states come from two rectangles at different x on the gate
        // sheet. Each is scaled to 192x188 and placed 4 pixels down in a 192x192 texture.
        for (int state = 0; state < 2; state++) {
            Pixmap pixels = new Pixmap(192, 192, Pixmap.Format.RGBA8888);
            sample(gateSheet, pixels, state == 0 ? 116 : 957, 103, 702, 689, 0, 4, 192, 188);
            gates[state] = new TextureRegion(texture(pixels));
        }
        gateSheet.dispose();
    }

    /**
     * Samples a source rectangle into a 96x96 texture, centred horizontally with its bottom at row
     * 80; maxW 56 and maxH 42 place it at (20, 38). State 0 also records the height, fills every
     * frame with the art and cuts a square icon of side max(maxW, maxH) centred on the art, here
     * at (20, 31). Other states overwrite only their own slot.
     */
    private void furniture(Pixmap sheet, BuildType type, int state, int x, int y, int w, int h, int maxW, int maxH) {
        Pixmap pixels = new Pixmap(96, 96, Pixmap.Format.RGBA8888);
        sample(sheet, pixels, x, y, w, h, (96 - maxW) / 2, 80 - maxH, maxW, maxH);
        TextureRegion art = new TextureRegion(texture(pixels));
        if (state == 0) {
            heights[type.ordinal()] = maxH;
            Arrays.fill(regions[type.ordinal()], art);
            int iconSize = Math.max(maxW, maxH);
            icons[type.ordinal()] = new TextureRegion(art, (96 - iconSize) / 2,
                    80 - maxH - (iconSize - maxH) / 2, iconSize, iconSize);
        }
        regions[type.ordinal()][state] = art;
    }

    /**
     * Nearest-neighbour scaling: each target pixel reads the source at the centre of its share of
     * the rectangle, so with sw 362 and dw 64, x 0 reads offset 362/128 = 2. A pixel whose low
     * byte (alpha in RGBA8888) is below 100 becomes fully transparent, and every other pixel
     * becomes fully opaque, which gives hard edges.
     */
    static void sample(Pixmap source, Pixmap target, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
        target.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < dh; y++) {
            for (int x = 0; x < dw; x++) {
                int color = source.getPixel(sx + (2 * x + 1) * sw / (2 * dw),
                        sy + (2 * y + 1) * sh / (2 * dh));
                target.drawPixel(dx + x, dy + y, (color & 255) < 100 ? 0 : color | 255);
            }
        }
    }

    /**
     * Uploads the pixmap, disposes it and registers the texture for dispose, so callers must not
     * touch the pixmap afterwards. Nearest filtering keeps the pixel art sharp when it is scaled.
     */
    private Texture texture(Pixmap pixels) {
        Texture result = new Texture(pixels);
        result.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        pixels.dispose();
        textures.add(result);
        return result;
    }

    /**
     * Sandbox types and the mine shaft come from the other art sets; any other type returns frame
     * 1 when active and frame 0 otherwise.
     */
    public TextureRegion object(BuildType type, boolean active) {
        if (type.sandboxSprite() >= 0) return sandbox.frame(type.sandboxSprite());
        if (type == BuildType.MINE_SHAFT) return expedition.shaft(false);
        return regions[type.ordinal()][active ? 1 : 0];
    }

    /**
     * Uses wood wall as the door frame material.
     */
    public void draw(SpriteBatch batch, WorldEdit edit, float x, float y, int mask) {
        draw(batch, edit, x, y, mask, BuildType.WOOD_WALL);
    }

    /**
     * Chooses the art from the edit's kind, returning early for sandbox sprites, bridges, stairs
     * and rift gates. One tile is 64x64, starting at (x, y).
     */
    public void draw(SpriteBatch batch, WorldEdit edit, float x, float y, int mask, BuildType frameMaterial) {
        if (edit.kind().sandboxSprite() >= 0) {
            batch.draw(sandbox.frame(edit.kind().sandboxSprite()), x, y, 64, 64);
            return;
        }
        if (edit.kind() == BuildType.BRIDGE) {
            batch.draw(regions[BuildType.FLOOR.ordinal()][0], x, y, 64, 64);
            return;
        }
        // Stairs span two tiles upward. Any non-zero rotation turns the 64x128 art 180 degrees
        // about its centre (32, 64).
        if (edit.kind().stairs()) {
            TextureRegion art = regions[edit.type()][0];
            if (edit.rotation() == 0) {
                batch.draw(art, x, y, 64, 128);
            } else {
                batch.draw(art, x, y, 32, 64, 64, 128, 1, 1, 180);
            }
            return;
        }
        // A closed door draws a full frame-material tile beneath it; an open door draws only the
        // two jambs, at x 0 and 58. When the door is rotated, the jambs turn 90 degrees about the
        // tile's right edge and lie along its bottom and top. Control then falls through to the
        // upright drawing below, which adds the door leaf.
        if (edit.kind() == BuildType.DOOR) {
            TextureRegion frame = regions[frameMaterial.ordinal()][0];
            if (!edit.open()) {
                batch.draw(frame, x, y, 64, 64);
            } else {
                for (int side = 0; side < 2; side++) {
                    TextureRegion jamb = doorJambs[frameMaterial.ordinal()][side];
                    if (edit.rotation() == 0) {
                        batch.draw(jamb, x + side * 58, y, 6, 64);
                    } else {
                        batch.draw(jamb, x + 64, y + side * 58, 0, 0, 6, 64, 1, 1, 90);
                    }
                }
            }
        }
        if (edit.kind() == BuildType.RIFT_GATE) {
            batch.draw(gates[edit.open() ? 1 : 0], x, y, 192, 192);
            return;
        }
        // Doors and every object-layer edit are drawn from the 96x96 furniture texture, shifted 16
        // left so it centres on the tile; other layers draw their bitmask frame on a 64x64 tile.
        boolean upright = edit.kind() == BuildType.DOOR || edit.layer() == Layer.OBJECT;
        // Doors pick their frame by open state; everything else picks it by the neighbour mask.
        int state = edit.kind() == BuildType.DOOR ? (edit.open() ? 1 : 0) : mask;
        TextureRegion art = regions[edit.type()][state];
        if (upright) {
            // Objects are raised 16 pixels and doors lowered 16. Doors also turn 90 degrees per
            // rotation step about the texture centre (48, 48).
            int tall = edit.kind() == BuildType.DOOR ? -16 : 16;
            batch.draw(art, x - 16, y + tall, 48, 48, 96, 96, 1, 1,
                    edit.kind() == BuildType.DOOR ? edit.rotation() * 90 : 0);
        } else {
            batch.draw(art, x, y, 64, 64);
        }
    }

    /**
     * Uses the same fallbacks as object, plus the closed gate. Otherwise it returns the cropped
     * icon set for furniture and stairs, or else the type's frame 0.
     */
    public TextureRegion icon(BuildType type) {
        if (type.sandboxSprite() >= 0) return sandbox.frame(type.sandboxSprite());
        if (type == BuildType.MINE_SHAFT) return expedition.shaft(false);
        if (type == BuildType.RIFT_GATE) return gates[0];
        return icons[type.ordinal()] != null ? icons[type.ordinal()] : regions[type.ordinal()][0];
    }

    /**
     * Frees the sandbox art and every registered texture; the ExpeditionArt passed to the
     * constructor is left to its owner.
     */
    @Override public void dispose() {
        sandbox.dispose();
        for (Texture texture : textures) texture.dispose();
    }
}
