/*
 * Shows a modal trade panel for one villager. open() stores the resident, a world time and a
 * callback. key() and a click test inside draw() both turn an offer index into
 * Villagers.offerId(role, time, index) and pass it to the callback. The time stays fixed while
 * open, so the listed offers and their ids do not change.
 */
package com.tallania.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.assets.GameAssets;
import com.tallania.world.Villagers;

import java.util.List;
import java.util.function.IntConsumer;

/** Pixel-art trading overlay for villagers. */
public final class TradeHud implements Disposable {
    private final BitmapFont font = PixelFont.create(); private final OrthographicCamera camera = new OrthographicCamera(); private Villagers.Resident resident; private float width, height, scale; private IntConsumer action; private float worldTime;
    /**
     * Uses the same integer scaling as the station panel: the largest whole factor that fits
     * 640x360, at least 1.
     */
    public void resize(int w, int h) { scale = Math.max(1, Math.min(w / 640, h / 360)); width = w / scale; height = h / scale; camera.setToOrtho(false, width, height); }
    /**
     * Without a time, offers are computed for time 0.
     */
    public void open(Villagers.Resident r, IntConsumer action) { open(r, 0f, action); }
    public void open(Villagers.Resident r, float time, IntConsumer action) { resident = r; worldTime = time; this.action = action; }
    public boolean open() { return resident != null; } public void close() { resident = null; }
    /**
     * Returns true for every key while open. Number keys 1-4 map to offer indices 0-3, so NUM_3
     * sends 2.
     */
    public boolean key(int key) {
        if (!open()) return false;
        if (key == Input.Keys.ESCAPE || key == Input.Keys.E || key == Input.Keys.F) close();
        else if (key >= Input.Keys.NUM_1 && key <= Input.Keys.NUM_4) action.accept(Villagers.offerId(resident.role(), worldTime, key - Input.Keys.NUM_1));
        return true;
    }
    public void draw(SpriteBatch batch, GameAssets assets) {
        if (!open()) return; batch.setProjectionMatrix(camera.combined); batch.begin();
        batch.setColor(0, 0, 0, .45f); batch.draw(assets.pixel, 0, 0, width, height); batch.setColor(Color.WHITE);
        // The panel is 300x190 virtual pixels, centered in the view.
        float x = (width - 300) / 2, y = (height - 190) / 2; assets.ui.paper.draw(batch, x, y, 300, 190);
        font.setColor(.23f, .18f, .13f, 1); font.draw(batch, Villagers.name(resident.role()) + "  -  Trade", x + 14, y + 173);
        List<Villagers.Offer> offers = Villagers.visibleOffers(resident.role(), worldTime);
        for (int i = 0; i < offers.size(); i++) {
            // Rows step 30 pixels down from y+120, and each is 27 tall, so row 1 spans y+90 to
            // y+117 and rows never overlap.
            float by = y + 120 - i * 30; assets.ui.button.draw(batch, x + 10, by, 280, 27); font.setColor(Color.WHITE); font.draw(batch, (i + 1) + ". " + offers.get(i).label(), x + 19, by + 18);
            // Clicks are tested while drawing, in virtual coordinates with y flipped. A click is
            // handled only on frames when draw() runs with the panel open, and the callback runs
            // inside batch.begin() and batch.end().
            if (Gdx.input.isButtonJustPressed(Input.Buttons.LEFT)) { float mx = Gdx.input.getX() / scale, my = height - Gdx.input.getY() / scale; if (mx >= x + 10 && mx <= x + 290 && my >= by && my <= by + 27) action.accept(Villagers.offerId(resident.role(), worldTime, i)); }
        }
        font.setColor(.23f, .18f, .13f, 1); font.draw(batch, "Daily special changes each morning | Esc", x + 14, y + 15); batch.end();
    }
    @Override public void dispose() { font.dispose(); }
}
