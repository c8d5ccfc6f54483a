/*
 * Holds a single-line text buffer capped at limit characters, with one cursor and a select-all
 * flag instead of a selection range. Callers send key codes to key() and characters to typed().
 * Paste replays through typed(), so pasted text gets the same filtering and limit.
 */
package com.tallania.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

/** Small text editor with a cursor, select-all and clipboard paste. */
public final class TextEditor {
    private final int limit; private final StringBuilder text = new StringBuilder(); private int cursor; private boolean selectedAll;
    public TextEditor(int limit) { this.limit = limit; }
    public String text() { return text.toString(); } public int cursor() { return cursor; }
    /**
     * Copies at most limit characters and puts the cursor at the end; with limit 8, a longer value
     * keeps its first 8.
     */
    public void set(String value) { text.setLength(0); text.append(value, 0, Math.min(limit, value.length())); cursor = text.length(); selectedAll = false; }
    public void selectAll() { selectedAll = true; cursor = text.length(); }

    /**
     * Accepts printable ASCII only, from space (32) to tilde (126). A pending select-all empties
     * the text first. A full buffer rejects the character; otherwise it goes in at the cursor,
     * which moves right.
     */
    public boolean typed(char character) {
        if (character < 32 || character >= 127) return false;
        if (selectedAll) { text.setLength(0); cursor = 0; selectedAll = false; }
        if (text.length() >= limit) return false;
        text.insert(cursor++, character); return true;
    }

    /** Returns true when the key was consumed. */
    public boolean key(int key) {
        // Either Control key or SYM together with A selects all.
        if (key == Input.Keys.A && (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) || Gdx.input.isKeyPressed(Input.Keys.SYM))) { selectAll(); return true; }
        // set("") also clears the selection flag.
        if (selectedAll && (key == Input.Keys.BACKSPACE || key == Input.Keys.FORWARD_DEL)) { set(""); return true; }
        // Only the cursor keys drop the selection. Any other key, whose key-down comes before its
        // typed character, keeps it, so the first typed or pasted character replaces the text.
        if (key == Input.Keys.LEFT || key == Input.Keys.RIGHT || key == Input.Keys.HOME || key == Input.Keys.END) selectedAll = false;
        switch (key) {
            // Both delete keys do nothing at the buffer ends but still report the key as consumed.
            case Input.Keys.BACKSPACE: if (cursor > 0) text.deleteCharAt(--cursor); return true;
            case Input.Keys.FORWARD_DEL: if (cursor < text.length()) text.deleteCharAt(cursor); return true;
            case Input.Keys.LEFT: cursor = Math.max(0, cursor - 1); return true;
            case Input.Keys.RIGHT: cursor = Math.min(text.length(), cursor + 1); return true;
            case Input.Keys.HOME: cursor = 0; return true;
            case Input.Keys.END: cursor = text.length(); return true;
            // Each clipboard character passes through typed(), so newlines and other control
            // characters are dropped and input stops at the limit. Without a modifier, V falls
            // through to default and is reported unconsumed.
            case Input.Keys.V:
                if (Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) || Gdx.input.isKeyPressed(Input.Keys.SYM)) {
                    String contents = Gdx.app.getClipboard().getContents();
                    if (contents != null) for (char character : contents.toCharArray()) typed(character);
                    return true;
                }
            default: return false;
        }
    }
}
