/*
 * Loads pawn sprite sheets for every appearance and turns them into mirrored animation pairs:
 * three tool actions, idle and run carry poses split into a body layer and a hand layer, and two
 * slash effects cut out of warrior attack sheets. Every texture is created through texture() so
 * dispose can release it, and every sheet is checked to be a single row of 192-pixel frames before
 * frames are cut. Carry building also records a support height per frame from the raised hands,
 * which support() replays with the same timing as body() and hands().
 */
package com.tallania.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.item.Gear;
import com.tallania.player.Appearance;

import java.util.HashSet;
import java.util.Locale;

/** Pawn action, carry and slash animations built from the pawn sprite sheets. */
public final class PawnPoses implements Disposable {
    private final Animation<TextureRegion>[][] slashes = new Animation[2][2];
    private final Array<Texture> textures = new Array<>();
    /**
     * Indexed by appearance ordinal, then tool * 2 + mirrored, with knife 0, axe 1 and pickaxe 2.
     */
    private final Animation<TextureRegion>[][] actions = new Animation[Appearance.ALL.length][6];
    /**
     * Indexed by appearance ordinal, then walk * 2 + mirrored, with idle 0 and run 1; hands uses
     * the same layout.
     */
    private final Animation<TextureRegion>[][] bodies = new Animation[Appearance.ALL.length][4];
    private final Animation<TextureRegion>[][] hands = new Animation[Appearance.ALL.length][4];
    private final float[][][] supports = new float[Appearance.ALL.length][2][];

    public PawnPoses() {
        slashEffects();
        for (Appearance look : Appearance.ALL) {
            String color = look.name().toLowerCase(Locale.ROOT);
            for (int a = 0; a < 3; a++) {
                String kind = new String[]{ "knife", "axe", "pickaxe" }[a];
                // Dividing 0.42 s by the frame count makes each tool action last 0.42 s in total,
                // whether it has four or six frames.
                int count = a == 0 ? 4 : 6;
                Pixmap p = new Pixmap(Gdx.files.internal("assets/pawn-" + color + "-" + kind + ".png"));
                Texture t = texture(p);
                p.dispose();
                actions[look.ordinal()][a * 2] = animation(t, count, 0.42f / count, false);
                actions[look.ordinal()][a * 2 + 1] = animation(t, count, 0.42f / count, true);
            }
            for (int walk = 0; walk < 2; walk++) {
                carry(look, walk, color);
            }
        }
    }

    private Texture texture(Pixmap p) {
        Texture t = new Texture(p);
        t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        textures.add(t);
        return t;
    }

    private static Animation<TextureRegion> animation(Texture t, int count, float interval, boolean flip) {
        // A sheet that is not exactly count frames of 192x192 in one row is rejected rather than
        // sliced into misaligned frames.
        if (t.getWidth() != count * 192 || t.getHeight() != 192) {
            throw new IllegalStateException("Unexpected pawn sheet layout");
        }
        TextureRegion[] frames = new TextureRegion[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new TextureRegion(t, i * 192, 0, 192, 192);
            if (flip) frames[i].flip(true, false);
        }
        return new Animation<>(interval, frames);
    }

    private void carry(Appearance look, int walk, String color) {
        int count = walk == 0 ? 8 : 6;
        String state = walk == 0 ? "idle" : "run";
        Pixmap carry = new Pixmap(Gdx.files.internal("assets/pawn-" + color + "-carry-" + state + ".png"));
        Pixmap base = new Pixmap(Gdx.files.internal("assets/"
                + (look == Appearance.BLUE ? "pawn-" : "pawn-" + color + "-") + state + ".png"));
        if (carry.getWidth() != count * 192 || base.getWidth() != carry.getWidth() || carry.getHeight() != 192) {
            throw new IllegalStateException("Unexpected carry layout");
        }
        Pixmap body = new Pixmap(carry.getWidth(), 192, Pixmap.Format.RGBA8888);
        Pixmap grip = new Pixmap(carry.getWidth(), 192, Pixmap.Format.RGBA8888);
        body.setBlending(Pixmap.Blending.None);
        grip.setBlending(Pixmap.Blending.None);
        supports[look.ordinal()][walk] = new float[count];
        for (int f = 0; f < count; f++) {
            int ox = f * 192;
            // Skin colours are sampled from a fixed window of the plain frame, keeping bright warm
            // pixels with alpha masked off so matching ignores transparency.
            HashSet<Integer> skin = new HashSet<>();
            for (int y = 100; y < 122; y++) for (int x = 92; x < 114; x++) {
                int c = base.getPixel(ox + x, y);
                if (c >>> 24 > 180 && (c >>> 16 & 255) > 155 && (c >>> 8 & 255) > 95 && (c & 255) > 0) {
                    skin.add(c & 0xFFFFFF00);
                }
            }
            boolean[] mask = new boolean[192 * 192];
            int top = 100;
            // Hands are searched in a band above row 100 on both sides, skipping columns 95 to
            // 117; each pixel matching a sampled skin colour is marked and the topmost such row
            // kept.
            for (int y = 80; y < 100; y++) for (int x = 75; x < 133; x++) {
                if (x >= 95 && x < 118) continue;
                int c = carry.getPixel(ox + x, y);
                if ((c & 255) > 0 && skin.contains(c & 0xFFFFFF00)) {
                    mask[y * 192 + x] = true;
                    top = Math.min(top, y);
                }
            }
            for (int y = 0; y < 192; y++) for (int x = 0; x < 192; x++) {
                // Rows above 100 come from the plain sheet and the rest from the carry sheet, so
                // the raised hands appear only in the grip layer.
                body.drawPixel(ox + x, y, y < 100 ? base.getPixel(ox + x, y) : carry.getPixel(ox + x, y));
                int c = carry.getPixel(ox + x, y);
                // A dark pixel touching a marked hand pixel on any of its four sides counts as the
                // hands' outline; the border test keeps those neighbour lookups inside the frame.
                boolean outline = x > 0 && x < 191 && y > 0 && y < 191 && c >>> 24 < 85
                        && (c >>> 16 & 255) < 95 && (c >>> 8 & 255) < 105
                        && (mask[y * 192 + x - 1] || mask[y * 192 + x + 1]
                        || mask[(y - 1) * 192 + x] || mask[(y + 1) * 192 + x]);
                if (mask[y * 192 + x] || outline) grip.drawPixel(ox + x, y, c);
            }
            // top keeps its start value of 100 only when no hand pixel was found, so such a frame
            // fails loudly.
            if (top == 100) {
                throw new IllegalStateException("No raised hands found in " + color + " " + state + " frame " + f);
            }
            // E.g. hands first found at row 84 give a support of 128 - 84 - 1 = 43.
            supports[look.ordinal()][walk][f] = 128 - top - 1;
        }
        Texture bt = texture(body), ht = texture(grip);
        // These intervals must match the divisors in support(), or the height would drift out of
        // step with the frames.
        float interval = walk == 0 ? 0.14f : 0.1f;
        for (int left = 0; left < 2; left++) {
            bodies[look.ordinal()][walk * 2 + left] = animation(bt, count, interval, left == 1);
            hands[look.ordinal()][walk * 2 + left] = animation(ht, count, interval, left == 1);
        }
        carry.dispose();
        base.dispose();
        body.dispose();
        grip.dispose();
    }

    private void slashEffects() {
        for (int variant = 0; variant < 2; variant++) {
            Pixmap source = new Pixmap(Gdx.files.internal("assets/warrior-blue-attack" + (variant + 1) + ".png"));
            if (source.getWidth() != 768 || source.getHeight() != 192) {
                throw new IllegalStateException("Unexpected slash sheet");
            }
            Pixmap effect = new Pixmap(768, 192, Pixmap.Format.RGBA8888);
            effect.setBlending(Pixmap.Blending.None);
            for (int f = 0; f < 4; f++) {
                for (int y = 0; y < 192; y++) for (int x = 0; x < 192; x++) {
                    // Pixels are read and written at the same offset f * 192, so the effect sheet
                    // keeps the 768x192 layout that animation() checks.
                    int c = source.getPixel(f * 192 + x, y);
                    // Keep only bright pixels outside the warrior's body area.
                    if (c >>> 24 > 180 && (c >>> 16 & 255) > 190 && (c >>> 8 & 255) > 190
                            && (x >= 124 || x < 70 || y >= 125)) effect.drawPixel(f * 192 + x, y, c);
                }
            }
            Texture t = texture(effect);
            for (int left = 0; left < 2; left++) {
                slashes[variant][left] = animation(t, 4, 0.105f, left == 1);
            }
            source.dispose();
            effect.dispose();
        }
    }

    public TextureRegion slash(boolean alternate, boolean left, float elapsed) {
        // Without looping, getKeyFrame holds the last frame once elapsed passes the 0.42 s that
        // four 0.105 s frames take.
        return slashes[alternate ? 1 : 0][left ? 1 : 0].getKeyFrame(elapsed, false);
    }

    public TextureRegion attack(Appearance look, String item, boolean left, float elapsed) {
        // Any item that Gear reports as neither axe nor pickaxe falls back to the knife animation.
        int a = Gear.axe(item) ? 1 : Gear.pickaxe(item) ? 2 : 0;
        return actions[look.ordinal()][a * 2 + (left ? 1 : 0)].getKeyFrame(elapsed, false);
    }

    public TextureRegion body(Appearance look, boolean walk, boolean left, float time) {
        return bodies[look.ordinal()][(walk ? 2 : 0) + (left ? 1 : 0)].getKeyFrame(time, true);
    }

    public TextureRegion hands(Appearance look, boolean walk, boolean left, float time) {
        return hands[look.ordinal()][(walk ? 2 : 0) + (left ? 1 : 0)].getKeyFrame(time, true);
    }

    public float support(Appearance look, boolean walk, float time) {
        float[] heights = supports[look.ordinal()][walk ? 1 : 0];
        // The frame index uses the same interval as the carry animations and wraps by frame count;
        // e.g. running at time 0.75 gives 7 % 6 = frame 1.
        return heights[(int)(time / (walk ? 0.1f : 0.14f)) % heights.length];
    }

    @Override
    public void dispose() {
        for (Texture t : textures) t.dispose();
    }
}
