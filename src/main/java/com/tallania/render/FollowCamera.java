/*
 * Eases a tracked position toward the target each frame and places the orthographic camera there,
 * rounded to whole units so sprites don't shimmer. Call resize whenever the window changes.
 */
package com.tallania.render;

import com.badlogic.gdx.graphics.OrthographicCamera;

/** A smoothly following camera that snaps its drawn position to whole pixels. */
public final class FollowCamera {
    public final OrthographicCamera camera = new OrthographicCamera();
    private double x;
    private double y;
    private int pixelScale;

    public void setPixelScale(int scale) { pixelScale = scale; }
    public FollowCamera(double x, double y) { this.x = x; this.y = y; }

    public void snap(double x, double y) { this.x = x; this.y = y; }

    public void resize(int width, int height) {
        // With no fixed scale, picks the largest whole multiple of 960x540 that fits, at least 1;
        // 1920x1080 gives 2 and a 960x540 viewport.
        int scale = pixelScale == 0 ? Math.max(1, Math.min(width / 960, height / 540)) : pixelScale;
        camera.viewportWidth = Math.max(1, width) / (float) scale;
        camera.viewportHeight = Math.max(1, height) / (float) scale;
    }

    public void update(double player_x, double player_y, float dt, double offset_x, double offset_y) {
        // The easing is independent of frame rate: at 60 fps it closes 1 - e^-0.15, about 14%, of
        // the remaining gap each frame.
        double alpha = 1 - Math.exp(-9 * dt);
        x += (player_x - x) * alpha;
        y += (player_y - y) * alpha;
        camera.position.set((float) Math.rint(x - offset_x), (float) Math.rint(y - offset_y), 0);
        camera.update();
    }
}
