/*
 * Draws throw aiming and live explosive effects at world coordinates minus a camera offset (ox,
 * oy), using the shared one-pixel texture and the expedition animations. aim previews the arc and
 * landing spot; draw renders each effect by its type. Both methods reset the batch colour to white
 * before returning.
 */
package com.tallania.render;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.tallania.assets.GameAssets;
import com.tallania.player.Player;
import com.tallania.world.ExplosiveSystem;
import com.tallania.world.TerrainCollision;

import java.util.List;

public final class ExplosiveRenderer {
    public static void aim(SpriteBatch b, GameAssets assets, Player p, TerrainCollision collision,
            double tx, double ty, double ox, double oy) {
        // A target beyond MAX_THROW is pulled back along the same direction to exactly that range.
        double dx = tx - p.x(), dy = ty - p.y(), range = Math.hypot(dx, dy), scale = range > ExplosiveSystem.MAX_THROW ? ExplosiveSystem.MAX_THROW / range : 1;
        dx *= scale; dy *= scale;
        double lx = p.x(), ly = p.y(); boolean blocked = false;
        for (int i = 1; i <= 24; i++) {
            // The throw is split into 24 steps. h is a parabolic height that starts at 16 and is
            // about zero at t 1 (16 + 172.7 - 189.1), and any negative value is clamped when
            // drawn.
            float t = i / 24f, h = 16 + 235 * t * .735f - 350 * t * t * .735f * .735f;
            double x = p.x() + dx * t, y = p.y() + dy * t;
            // The path stops at the first point that cannot be stood on, so lx, ly keep the last
            // standable point for the landing marker.
            if (!collision.canStand(x, y, true)) { blocked = true; break; }
            lx = x; ly = y;
            // Only every other step draws a dot, so there are at most 12.
            if ((i & 1) == 0) {
                b.setColor(1, .8f, .45f, .48f);
                b.draw(assets.pixel, (float) (x - ox) - 1, (float) (y - oy) + Math.max(0, h), 2, 2);
            }
        }
        // The four dashes around the landing point turn redder when the path is blocked.
        b.setColor(1, blocked ? .38f : .85f, .38f, .6f);
        for (int i = 0; i < 4; i++) {
            float x = (float) (lx - ox) + (i % 2 == 0 ? -10 : 6);
            float y = (float) (ly - oy) + (i / 2 == 0 ? -7 : 5);
            b.draw(assets.pixel, x, y, 5, 2);
        }
        b.setColor(1, 1, 1, 1);
    }

    public static void draw(SpriteBatch b, GameAssets assets, List<ExplosiveSystem.Effect> effects, double ox, double oy) {
        for (ExplosiveSystem.Effect e : effects) {
            float x = (float) (e.x() - ox), y = (float) (e.y() - oy);
            // Type 0 is a lit bomb, type 1 an explosion, anything else a splash.
            if (e.type() == 0) {
                b.setColor(.06f, .07f, .12f, .32f);
                // A dark, translucent copy of the bomb frame squashed to 36x12 serves as its
                // ground shadow.
                b.draw(assets.expeditionArt.fuse.getKeyFrame(e.age(), true), x - 18, y - 7, 36, 12);
                b.setColor(1, 1, 1, 1);
                TextureRegion r = assets.expeditionArt.fuse.getKeyFrame(e.age(), true);
                // The bomb is lifted by its height and rotated by its angle about its own centre.
                b.draw(r, x - 24, y + e.height() - 20, 24, 24, 48, 48, 1, 1, e.angle());
                // After 1.6 s the bomb flashes orange on alternate 1/18-second slices, drawn over
                // the normal frame.
                if (e.age() > 1.6f && (int) (e.age() * 18) % 2 == 0) {
                    b.setColor(1, .35f, .12f, .4f);
                    b.draw(r, x - 24, y + e.height() - 20, 24, 24, 48, 48, 1, 1, e.angle());
                }
            } else if (e.type() == 1) {
                b.setColor(1, 1, 1, 1);
                // The animation does not loop, so the last frame holds once it has ended.
                b.draw(assets.expeditionArt.explosion.getKeyFrame(e.age(), false), x - 144, y - 96, 288, 288);
            } else {
                // A splash reuses the sixth explosion frame tinted blue and fades out fully by age
                // 1/1.3, about 0.77 s.
                b.setColor(.6f, .9f, 1, Math.max(0, 1 - e.age() * 1.3f));
                b.draw(assets.expeditionArt.explosion.getKeyFrames()[5], x - 40, y - 12, 80, 60);
            }
        }
        b.setColor(1, 1, 1, 1);
    }
}
