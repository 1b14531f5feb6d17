package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD as GameScreen builds it and feeds it; the test plays the game server (GameWorldTest's). */
class GameHudTest {
    final GameWorldTest server = new GameWorldTest();

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /** A widget or value the HUD's base class holds (read on the render thread, or once it is idle). */
    @SuppressWarnings("unchecked")
    static <T> T get(GameScreen screen, String name) throws Exception {
        Field f = dorvabex.game.ui.GameHud.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(screen.hud);
    }

    static String text(GameScreen screen, String label) throws Exception {
        return GameHudTest.<Label>get(screen, label).getText().toString();
    }

    @Test
    void statsReachTheBarsAndLabels() throws Exception {
        GameScreen screen = server.enterLaidOut();
        // 150: health 75/100, mana 30/60, experience 40/160, stamina 20, money 12345, level 3, max stamina 40.
        server.send(150, 75, 0, 100, 0, 30, 0, 60, 0, 40, 0, 0, 0, 160, 0, 0, 0, 20, 0x39, 0x30, 0, 0, 3, 0, 40, 0);
        GameWorldTest.await(() -> text(screen, "levelLabel").equals("3"));
        assertEquals("75/100", text(screen, "healthLabel"));
        assertEquals("30/60", text(screen, "manaLabel"));
        assertEquals(105f * 0.75f, GameHudTest.<Actor>get(screen, "healthBar").getWidth(), 0.01f);
        assertEquals(105f * 0.5f, GameHudTest.<Actor>get(screen, "staminaBar").getWidth(), 0.01f);
        assertEquals(0.25f, GameHudTest.<Float>get(screen, "expProgress"), 0.001f);
        assertEquals("1", text(screen, "goldLabel"));
        assertEquals("23", text(screen, "silverLabel"));
        assertEquals("45", text(screen, "copperLabel"));
        // 151 health, 152 mana, then 52 money: each changes its own bar or label.
        server.send(151, 50, 0, 152, 15, 0, 52, 7, 0, 0, 0, 0);
        GameWorldTest.await(() -> text(screen, "copperLabel").equals("7"));
        assertEquals("50/100", text(screen, "healthLabel"));
        assertEquals(105f * 0.25f, GameHudTest.<Actor>get(screen, "manaBar").getWidth(), 0.01f);
        assertEquals("0", text(screen, "goldLabel"));
    }

    @Test
    void aCooldownBarClearsAtItsEnd() throws Exception {
        GameScreen screen = server.enterLaidOut();
        ImageButton[] slots = get(screen, "slotButtons");
        Actor[] bars = get(screen, "slotBars");
        // 178: slot 2, 500 ms, no icon.
        server.send(178, 2, 0xF4, 0x01, 0);
        GameWorldTest.await(() -> bars[1] != null);
        Actor bar = bars[1];
        assertTrue(GameWorldTest.onRenderThread(() -> slots[1].isDisabled() && bar.getParent() == slots[1]));
        GameWorldTest.onRenderThread(() -> { screen.stage.act(0.3f); return null; });
        assertTrue(GameWorldTest.onRenderThread(() -> bars[1] == bar && slots[1].isDisabled()));
        GameWorldTest.onRenderThread(() -> { screen.stage.act(0.3f); return null; });
        assertTrue(GameWorldTest.onRenderThread(() -> bars[1] == null && !slots[1].isDisabled() && bar.getParent() == null));
    }

    @Test
    void aMinimapTapReportsItsCell() throws Exception {
        // At (100, 50, 7) with the view there: the minimap centres on the player.
        GameScreen screen = server.enterAt100x50();
        assertEquals(50, GameHudTest.<Integer>get(screen, "viewY"));
        Actor map = get(screen, "minimapImage");
        // One cell right of and two below the centre (zoom 25: 51 cells across).
        float cell = map.getWidth() / 51f;
        GameWorldTest.tap(screen, map, map.getWidth() / 2f + cell, map.getHeight() / 2f - 2f * cell);
        assertArrayEquals(new byte[] { (byte) 130, 101, 52 }, server.frame());
        assertEquals(new CellPos(101, 52, 7), get(screen, "selectedTile"));
    }

    @Test
    void theLayoutSwitchesOnResize() throws Exception {
        GameScreen screen = server.enterLaidOut();
        Actor[] ring = get(screen, "skillStacks");
        Actor chatPanel = get(screen, "chatPanel");
        // Landscape: the ring in the bottom corner of its pane, the chat panel above it.
        assertEquals(4f, ring[3].getY(), 0.01f);
        assertTrue(chatPanel.isVisible());
        GameWorldTest.resize(screen, 700, 918);
        // Portrait: the ring above the footer's bottom buttons, no chat panel.
        assertTrue(ring[3].getY() > 4f);
        assertFalse(chatPanel.isVisible());
        GameWorldTest.resize(screen, 1468, 918);
        assertEquals(4f, ring[3].getY(), 0.01f);
    }
}
