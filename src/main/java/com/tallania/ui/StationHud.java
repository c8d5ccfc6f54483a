/*
 * Runs a modal panel for moving item stacks between the player's inventory and the slots of a
 * chest or furnace at one tile. open() records the tile and build type. Each frame, update()
 * closes the panel when the furniture is gone or the player is too far away, then turns clicks,
 * drags and releases into Actions.transfer calls. draw() renders the same layout from a
 * FurnitureManager snapshot, sharing slotCenter(), pointed() and stack(), so a slot index names
 * the same cell and stack for input and drawing. A held stack exists only as source, quantity and
 * pickedItem until a transfer is sent.
 */
package com.tallania.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Disposable;
import com.tallania.assets.GameAssets;
import com.tallania.construction.BuildType;
import com.tallania.construction.FurnaceRecipes;
import com.tallania.construction.FurnitureManager;
import com.tallania.item.ItemCatalog;
import com.tallania.player.Player;
import com.tallania.player.PlayerState;

/** Drag inventory and station UI with the retro panel chrome. */
public final class StationHud implements Disposable {
    /**
     * x and y are the furniture tile, and source and target are slot indices or the
     * FurnitureManager DROP, TRASH or AUTO codes.
     */
    public interface Actions { void transfer(int x, int y, int source, int target, int quantity); }

    // Layout switches to a smaller variant on short screens.
    private boolean compact() { return height < 300f; } private int cell() { return compact() ? 20 : 26; } private int pitch() { return compact() ? 23 : 29; }
    /**
     * Nine slots plus 24 pixels of margin give 9*29+24 = 285 normally and 9*23+24 = 231 in compact
     * mode. offset() picks between the two hand-placed coordinates of each layout.
     */
    private int panelWidth() { return 9 * pitch() + 24; } private int panelHeight() { return compact() ? 236 : 286; } private int offset(int normal, int small) { return compact() ? small : normal; }

    private final GameAssets assets; private final Actions actions; private final BitmapFont font = PixelFont.create(); private final OrthographicCamera camera = new OrthographicCamera(); private final GlyphLayout label = new GlyphLayout(); private final Vector2 position = new Vector2();
    /**
     * Cuts the notice to what fits at 6 pixels a character: (285-26)/6 = 43 normally, so a longer
     * text keeps 40 characters plus "...". It shows for 4 seconds and also drops any held stack.
     */
    private String notice = ""; private float noticeTime; public void message(String text) { int maximum = (panelWidth() - 26) / 6; notice = text.length() > maximum ? text.substring(0, maximum - 3) + "..." : text; noticeTime = 4f; cancel(); }
    /**
     * source is the held slot or -1, and quantity is how many of it are held. pickedItem is kept
     * to recheck the slot later, and pressedSlot is where the current press began. A null type
     * means the panel is closed.
     */
    private float width, height, scale; private int x, y, source = -1, quantity, pressedSlot = -1; private String pickedItem = ""; private boolean dragging; private BuildType type;
    public StationHud(GameAssets assets, Actions actions) { this.assets = assets; this.actions = actions; resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); }
    /**
     * Integer division picks the largest whole scale that fits 640x360, with a minimum of 1. For
     * example, 1920x1080 gives scale 3 and a 640x360 view.
     */
    public void resize(int w, int h) { scale = Math.max(1, Math.min(w / 640, h / 360)); width = w / scale; height = h / scale; camera.setToOrtho(false, width, height); }
    public void open(int x, int y, BuildType type) { close(); this.x = x; this.y = y; this.type = type; }
    public boolean open() { return type != null; } public boolean showing(int x, int y, BuildType type) { return this.x == x && this.y == y && this.type == type; }
    /**
     * cancel() only forgets the selection; no items move, because they never left their slot.
     */
    public void close() { type = null; notice = ""; cancel(); } private void cancel() { source = -1; quantity = 0; dragging = false; pressedSlot = -1; }

    public boolean key(int key) {
        if (!open()) return false;
        if (key == Input.Keys.Q || key == Input.Keys.FORWARD_DEL || key == Input.Keys.DEL) {
            // Acts on the held stack if there is one, otherwise on the hovered slot. Q without
            // Shift sends 1; Shift+Q and the delete keys send the held quantity, or 0 when acting
            // on the hovered slot.
            int origin = source >= 0 ? source : pointed();
            if (origin >= 0) actions.transfer(x, y, origin, key == Input.Keys.Q ? FurnitureManager.DROP : FurnitureManager.TRASH, key == Input.Keys.Q && !Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) && !Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT) ? 1 : source >= 0 ? quantity : 0);
            cancel();
        } else if (key == Input.Keys.ESCAPE || key == Input.Keys.E || key == Input.Keys.F) close();
        return true;
    }
    /**
     * The panel is centered and rounded to whole pixels; top() is its upper edge, since y grows
     * upward.
     */
    private float left() { return Math.round((width - panelWidth()) / 2f); } private float top() { return Math.round((height + panelHeight()) / 2f); }
    /**
     * Slots 0-8 form the lowest row and 9-35 three rows of nine above it. For a chest, 36-62 add
     * three rows near the top; for a furnace, 36 is input, 37 is fuel below it and 38 is output to
     * the right. Example: slot 10 is storage column 1, row 0, with its corner at left+42, top-145.
     * Returns the shared position vector.
     */
    public Vector2 slotCenter(int slot) { float sx, sy; if (slot < 9) { sx = left() + 13 + slot * pitch(); sy = top() - offset(244, 198); } else if (slot < 36) { int storage = slot - 9; sx = left() + 13 + storage % 9 * pitch(); sy = top() - offset(145, 125) - storage / 9 * pitch(); } else if (type == BuildType.CHEST) { int storage = slot - 36; sx = left() + 13 + storage % 9 * pitch(); sy = top() - offset(50, 43) - storage / 9 * pitch(); } else { sx = left() + (slot == 38 ? offset(211, 167) : offset(81, 65)); sy = top() - (slot == 37 ? offset(91, 82) : offset(48, 43)); } return position.set(sx + cell() / 2f, sy + cell() / 2f); }
    /**
     * Converts to window pixels with y counted from the top, as Gdx.input reports them, in a new
     * vector.
     */
    public Vector2 screenSlot(int slot) { Vector2 point = slotCenter(slot); return new Vector2(point.x * scale, (height - point.y) * scale); }
    /**
     * Matches the 44x14 Trash button that draw() places at the panel's top right.
     */
    private boolean trash() { float px = Gdx.input.getX() / scale, py = height - Gdx.input.getY() / scale; return px >= left() + panelWidth() - 56 && px <= left() + panelWidth() - 12 && py >= top() - 21 && py <= top() - 7; }
    /**
     * The scan runs to 63 for a chest and 39 otherwise. Points in the 3-pixel gaps between cells
     * match no slot and return -1.
     */
    private int pointed() { float mx = Gdx.input.getX() / scale, my = height - Gdx.input.getY() / scale; int end = type == BuildType.CHEST ? 63 : 39; for (int i = 0; i < end; i++) { Vector2 c = slotCenter(i); if (Math.abs(mx - c.x) < cell() / 2f && Math.abs(my - c.y) < cell() / 2f) return i; } return -1; }
    /**
     * Chest indices 36-62 map to storage entries 0-26; on a furnace, any index from 38 up reads
     * the output.
     */
    private PlayerState.Stack stack(int i, Player player, FurnitureManager.Snapshot state) { if (i < 36) return player.state().slot(i); if (type == BuildType.CHEST) return state.storage().get(i - 36); return i == 36 ? state.input() : i == 37 ? state.fuelItem() : state.output(); }
    public void update(Player player, FurnitureManager furniture) {
        if (!open()) return; noticeTime = Math.max(0, noticeTime - Gdx.graphics.getDeltaTime());
        // Distance is measured in world units from the tile's center, 64 per tile, so the panel
        // closes beyond 3 tiles. Tile (2,3) is centered at (160,224).
        if (!furniture.exists(x, y, type)) { close(); return; } if (Math.hypot((x + .5) * 64 - player.x(), (y + .5) * 64 - player.y()) > 192) { close(); return; }
        // The held slot may have changed since the pickup. A different item or an empty slot drops
        // the selection, and a smaller stack lowers quantity to match.
        FurnitureManager.Snapshot state = furniture.at(x, y); if (source >= 0) { PlayerState.Stack now = stack(source, player, state); if (!now.item().equals(pickedItem) || now.empty()) cancel(); else quantity = Math.min(quantity, now.count()); }
        int hover = pointed(); boolean left = Gdx.input.isButtonJustPressed(Input.Buttons.LEFT), right = Gdx.input.isButtonJustPressed(Input.Buttons.RIGHT);
        // Checked before slots, so a click on Trash discards the held amount, or just clears state
        // if nothing is held.
        if ((left || right) && trash()) { if (source >= 0) actions.transfer(x, y, source, FurnitureManager.TRASH, quantity); cancel(); }
        else {
            // With a stack held, clicking its own slot lets go, and another slot receives the held
            // amount, or one item on a right click. Right clicks keep the rest: holding 3, three
            // right clicks place one item in each of three slots.
            if ((left || right) && hover >= 0) {
                boolean shift = Gdx.input.isKeyPressed(Input.Keys.SHIFT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.SHIFT_RIGHT);
                // Returns early, so this frame skips the release and empty-click checks below.
                if (shift) { cancel(); actions.transfer(x, y, hover, FurnitureManager.AUTO, 0); return; }
                // A left click takes the whole stack and a right click takes half rounded up, so 5
                // items gives 3. dragging starts true because the button is still down.
                if (source < 0) { PlayerState.Stack item = stack(hover, player, state); if (!item.empty()) { source = hover; pickedItem = item.item(); quantity = right ? (item.count() + 1) / 2 : item.count(); pressedSlot = hover; dragging = true; } }
                else if (hover == source) cancel(); else { actions.transfer(x, y, source, hover, right ? 1 : quantity); if (right && quantity > 1) quantity--; else cancel(); }
            }
            // Runs when the press ends. Outside the panel the stack drops, over Trash it is
            // discarded, and over another slot it moves. Released on the pressed slot or on empty
            // panel space, it stays held, so a click picks up and a second click places.
            if (dragging && !Gdx.input.isButtonPressed(Input.Buttons.LEFT) && !Gdx.input.isButtonPressed(Input.Buttons.RIGHT)) {
                dragging = false;
                if (trash() && source >= 0) { actions.transfer(x, y, source, FurnitureManager.TRASH, quantity); cancel(); }
                else if (hover < 0 && source >= 0 && (Gdx.input.getX() / scale < left() || Gdx.input.getX() / scale > left() + panelWidth() || height - Gdx.input.getY() / scale < top() - panelHeight() || height - Gdx.input.getY() / scale > top())) { actions.transfer(x, y, source, FurnitureManager.DROP, quantity); cancel(); }
                else if (hover >= 0 && hover != pressedSlot) { actions.transfer(x, y, source, hover, quantity); cancel(); }
            }
            // A click on no slot and not on Trash drops the selection without moving items.
            if ((left || right) && hover < 0) cancel();
        }
    }
    private void text(SpriteBatch batch, String value, float x, float y) { font.draw(batch, value, Math.round(x), Math.round(y)); }
    /**
     * Scales the icon so its longer side is cell()-6 pixels and centers it. Counts above 1 are
     * right-aligned 2 pixels inside the cell edge using the measured width. Colors reset to white
     * afterwards.
     */
    private void item(SpriteBatch batch, PlayerState.Stack item, float cx, float cy, float alpha) { if (item.empty()) return; batch.setColor(1, 1, 1, alpha); TextureRegion icon = assets.itemIcon(item.item()); float iconScale = (cell() - 6) / (float) Math.max(icon.getRegionWidth(), icon.getRegionHeight()); batch.draw(icon, Math.round(cx - icon.getRegionWidth() * iconScale / 2), Math.round(cy - icon.getRegionHeight() * iconScale / 2), icon.getRegionWidth() * iconScale, icon.getRegionHeight() * iconScale); if (item.count() > 1) { font.setColor(1, 1, 1, alpha); label.setText(font, "" + item.count()); text(batch, "" + item.count(), cx + cell() / 2f - 2 - label.width, cy - 3); } batch.setColor(Color.WHITE); font.setColor(Color.WHITE); }
    public void draw(SpriteBatch batch, FurnitureManager furniture, Player player) {
        if (!open()) return; FurnitureManager.Snapshot state = furniture.at(x, y); int hover = pointed(); batch.setProjectionMatrix(camera.combined); batch.begin();
        // Dims the whole view with 60% black behind the panel.
        batch.setColor(0, 0, 0, .6f); batch.draw(assets.pixel, 0, 0, width, height); batch.setColor(Color.WHITE); assets.ui.table.draw(batch, left(), top() - panelHeight(), panelWidth(), panelHeight());
        font.setColor(Color.WHITE); text(batch, type.label, left() + 13, top() - 13);
        assets.ui.button.draw(batch, left() + panelWidth() - 56, top() - 21, 44, 14); text(batch, "Trash", left() + panelWidth() - 49, top() - 9);
        text(batch, "Inventory", left() + 13, top() - offset(109, 94));
        for (int i = 0; i < (type == BuildType.CHEST ? 63 : 39); i++) {
            Vector2 c = slotCenter(i); batch.setColor(i == hover ? 1 : .78f, i == hover ? 1 : .82f, i == hover ? 1 : .83f, 1);
            assets.ui.slot.draw(batch, c.x - cell() / 2f, c.y - cell() / 2f, cell(), cell()); batch.setColor(Color.WHITE);
            // The source slot shows what stays: 10 items with 3 held draws 7, and holding all of
            // them draws the slot empty.
            PlayerState.Stack value = stack(i, player, state); if (i == source) value = value.count() <= quantity ? PlayerState.EMPTY : new PlayerState.Stack(value.item(), value.count() - quantity);
            item(batch, value, c.x, c.y, 1);
            if (type == BuildType.FURNACE && i >= 36 && value.empty()) { font.setColor(.62f, .66f, .64f, 1); text(batch, i == 36 ? "IN" : i == 37 ? compact() ? "F" : "FUEL" : "OUT", c.x - (i == 37 ? 11 : 8), c.y + 3); font.setColor(Color.WHITE); }
        }
        if (type == BuildType.FURNACE) {
            font.setColor(.84f, .8f, .68f, 1); text(batch, "Input", left() + 27, top() - 29); text(batch, "Fuel", left() + 27, top() - 73); text(batch, "Output", left() + offset(205, 164), top() - offset(58, 52));
            // Width is progress over the input recipe's duration, capped at 1. Halfway fills
            // Math.round(61*0.5) = 31 of 61 pixels.
            batch.setColor(.15f, .19f, .19f, 1); batch.draw(assets.pixel, left() + offset(127, 99), top() - offset(45, 39), offset(61, 45), 9); batch.setColor(.94f, .72f, .34f, 1); batch.draw(assets.pixel, left() + offset(127, 99), top() - offset(45, 39), Math.round(offset(61, 45) * Math.min(1, state.progress() / FurnaceRecipes.duration(state.input().item()))), 9);
            // Three columns of height 17, 13 and 9 in the bar color form a stepped point past the
            // bar's end.
            batch.draw(assets.pixel, left() + offset(187, 143), top() - offset(49, 43), 2, 17); batch.draw(assets.pixel, left() + offset(189, 145), top() - offset(47, 41), 2, 13); batch.draw(assets.pixel, left() + offset(191, 147), top() - offset(45, 39), 2, 9);
            // Grows upward beside the fuel slot with burnRemaining/burnTotal; a zero total draws
            // an empty gauge instead of dividing.
            batch.setColor(.2f, .22f, .2f, 1); batch.draw(assets.pixel, left() + offset(115, 93), top() - offset(91, 82), 5, cell()); batch.setColor(1, .48f, .16f, 1); batch.draw(assets.pixel, left() + offset(115, 93), top() - offset(91, 82), 5, Math.round(cell() * (state.burnTotal() > 0 ? state.burnRemaining() / state.burnTotal() : 0)));
            // Seconds round up, so 2.1 remaining shows as 3s.
            batch.setColor(Color.WHITE); font.setColor(.9f, .86f, .75f, 1); text(batch, compact() ? "Coal / wood" : "Coal / wood / planks", left() + offset(130, 114), top() - offset(80, 74)); text(batch, state.burnRemaining() > 0 ? "Burning: " + (int) Math.ceil(state.burnRemaining()) + "s" : "No active fire", left() + offset(130, 114), top() - offset(96, 90));
        }
        font.setColor(.9f, .86f, .75f, 1); text(batch, noticeTime > 0 ? notice : compact() ? "Drag / Shift-click to transfer" : "Drag / click: move | Shift: transfer", left() + 13, top() - offset(258, 213)); text(batch, compact() ? "Right split/one | E close" : "Right: split / place one | E: close", left() + 13, top() - offset(273, 224));
        // The held stack follows the mouse, and no tooltip shows while something is held.
        if (source >= 0) item(batch, new PlayerState.Stack(pickedItem, quantity), Gdx.input.getX() / scale, height - Gdx.input.getY() / scale, 1);
        else if (hover >= 0) {
            PlayerState.Stack value = stack(hover, player, state); if (!value.empty()) {
                String info = ItemCatalog.find(value.item()).label(); float fuel = FurnaceRecipes.fuelSeconds(value.item()); if (type == BuildType.FURNACE && fuel > 0) info += " | fuel: " + (int) fuel + "s";
                // Clamps x between 4 and width minus label width minus 12, and keeps y at least
                // 16, so the box stays in view.
                label.setText(font, info); float lx = Math.max(4, Math.min(width - label.width - 12, Gdx.input.getX() / scale + 10)), ly = Math.max(16, height - Gdx.input.getY() / scale - 12); batch.setColor(.04f, .07f, .07f, .95f); batch.draw(assets.pixel, lx - 4, ly - 12, label.width + 8, 16); batch.setColor(Color.WHITE); font.setColor(Color.WHITE); text(batch, info, lx, ly);
            }
        } batch.end();
    }
    @Override public void dispose() { font.dispose(); }
}
