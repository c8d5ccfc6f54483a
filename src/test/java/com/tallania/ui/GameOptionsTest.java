/*
 * Checks that GameOptions writes each changed setting to a properties file that a second instance
 * reads back. It also checks that TextEditor replaces a full selection with the next typed
 * character.
 */
package com.tallania.ui;

import com.badlogic.gdx.Input.Keys;
import com.tallania.player.Appearance;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GameOptionsTest {
    @Test void optionsSurviveARestart(@TempDir Path dir) {
        var options = new GameOptions(dir.resolve("options.properties"));
        // The name is stored trimmed, and one appearance cycle from the default gives RED.
        options.setPlayerName(" Tess "); options.cycleAppearance(); options.toggleVsync(); options.toggleFullscreen();
        // Starting from the defaults, two pixel-scale cycles give 2 and one volume cycle gives 0.
        options.cyclePixelScale(); options.cyclePixelScale(); options.cycleVolume();
        var again = new GameOptions(dir.resolve("options.properties"));
        assertEquals("Tess", again.playerName()); assertEquals(Appearance.RED, again.appearance());
        assertFalse(again.vsync()); assertTrue(again.fullscreen()); assertEquals(2, again.pixelScale()); assertEquals(0, again.volume());
        // One more volume cycle after 0 gives .25.
        again.cycleVolume(); assertEquals(.25f, again.volume());
        assertThrows(IllegalArgumentException.class, () -> again.setPlayerName("  "));
    }
    @Test void aSelectedNameIsReplacedByWhatIsTypedNext() {
        var name = new TextEditor(4); name.set("Tess"); name.selectAll();
        // Key presses for Shift and a letter return false, so the text changes only through
        // typed(), which replaces the whole selection.
        assertFalse(name.key(Keys.SHIFT_LEFT)); assertFalse(name.key(Keys.B)); name.typed('B'); assertEquals("B", name.text());
        // Holding Control before O must not stop the typed o from replacing the selection.
        name.selectAll(); name.key(Keys.CONTROL_LEFT); name.key(Keys.O); name.typed('o');
        assertEquals("o", name.text());
    }
}
