package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hotbar, depot and recipes through GameScreen's HUD; the test plays the game server (GameWorldTest's). */
class ItemsTest {
    final GameWorldTest server = new GameWorldTest();

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    GameScreen enter() throws Exception {
        // No graphics packs: every item is drawn without a sprite.
        Assets.itemLoader = new ItemSpriteLoader(null, "");
        return server.enterLaidOut();
    }

    @Test
    void aSlotUpdateReachesTheHotbar() throws Exception {
        GameScreen screen = enter();
        int[] ring = GameHudTest.get(screen, "slotItems");
        // 161: hotbar slot 15 (ring page 1, slot 7) holds item 533 (kind 2, count 2); 142 shows page 1.
        server.send(161, 15, 2, 533 & 0xFF, 533 >> 8, 0, 2, 0, 142, 1);
        GameWorldTest.await(() -> ring[6] == 533);
        // 161 kind 3: the slot is empty again.
        server.send(161, 15, 3, 0, 0, 0, 0, 0, 0);
        GameWorldTest.await(() -> ring[6] == 0);
    }

    @Test
    void aTapOnTheHotbarWithTheDepotOpenStoresTheItem() throws Exception {
        GameScreen screen = enter();
        // 162: depot page 0, open, 8 slots a page; 161: hotbar slot 7 holds item 532.
        server.send(162, 0, 1, 8, 0, 161, 7, 2, 532 & 0xFF, 532 >> 8, 0, 1, 0);
        GameWorldTest.await(() -> screen.hud.isTouchBlocked() && GameHudTest.<int[]>get(screen, "slotItems")[6] == 532);
        ImageButton slot = GameHudTest.<ImageButton[]>get(screen, "slotButtons")[6];
        GameWorldTest.tap(screen, slot, slot.getWidth() / 2f, slot.getHeight() / 2f);
        // 167: store hotbar slot 7 in the first free depot slot, 1.
        assertArrayEquals(new byte[] { (byte) 167, 7, 1 }, server.frame());
    }

    @Test
    void aSkillSlotIsNoItem() throws Exception {
        GameScreen screen = enter();
        // 141: skill 3 in slot 1 of the ring; 162: the depot opens.
        server.send(141, 0, 3, 0, 0, 162, 0, 1, 8, 0);
        GameWorldTest.await(() -> screen.hud.isTouchBlocked());
        ImageButton slot = GameHudTest.<ImageButton[]>get(screen, "slotButtons")[0];
        assertEquals(0, GameHudTest.<int[]>get(screen, "slotItems")[0]);
        assertTrue(slot.getStyle().imageUp != null);
        // Stored nothing with the depot open; cast (169) once it is closed.
        GameWorldTest.tap(screen, slot, slot.getWidth() / 2f, slot.getHeight() / 2f);
        server.send(162, 0, 0, 8, 0);
        GameWorldTest.await(() -> !screen.hud.isTouchBlocked());
        GameWorldTest.tap(screen, slot, slot.getWidth() / 2f, slot.getHeight() / 2f);
        assertArrayEquals(new byte[] { (byte) 169, 1 }, server.frame());
    }

    @Test
    void aDepotTakeSkipsASkillSlot() throws Exception {
        GameScreen screen = enter();
        // 141: skill 3 in ring slot 1; 162: the depot opens; 161: depot slot 1 holds item 532.
        server.send(141, 0, 3, 0, 0, 162, 0, 1, 8, 0, 161, 101, 2, 532 & 0xFF, 532 >> 8, 0, 1, 0);
        GameWorldTest.await(() -> screen.hud.isTouchBlocked() && GameHudTest.<int[]>get(screen, "depotItems")[0] == 532);
        ImageButton depotSlot = GameHudTest.<ImageButton[]>get(screen, "depotButtons")[0];
        GameWorldTest.tap(screen, depotSlot, depotSlot.getWidth() / 2f, depotSlot.getHeight() / 2f);
        // 168: take depot slot 1 into ring slot 2, the first with neither item nor skill.
        assertArrayEquals(new byte[] { (byte) 168, 1, 2 }, server.frame());
    }

    /** The actors of the screen with a listener of the named dorvabex.game.ui class, in stage order. */
    static List<Actor> withListener(GameScreen screen, String listener) throws Exception {
        return OutfitShopTest.withListener(screen.stage.getRoot(), Class.forName("dorvabex.game.ui." + listener), new ArrayList<>());
    }

    @Test
    void aRecipeListOpensTheShelvesAndATierNarrowsThem() throws Exception {
        GameScreen screen = enter();
        // 202 kind 0 "Cauldron": three recipes (id, name, known, level, favourite) on levels 0, 0 and 1.
        server.send(202, 0, 8, 'C', 'a', 'u', 'l', 'd', 'r', 'o', 'n', 3,
                22, 2, 1, 'A', 1, 0, 0,
                23, 2, 1, 'B', 1, 0, 0,
                24, 2, 1, 'C', 0, 1, 1);
        GameWorldTest.await(() -> withListener(screen, "SelectClickListener").size() == 3);
        // The tier tiles are favourites, all, levels 0, 1, 2: level 1 leaves one recipe.
        GameWorldTest.onRenderThread(() -> {
            OutfitShopTest.click(withListener(screen, "TierClickListener").get(3));
            return null;
        });
        assertEquals(1, (int) GameWorldTest.onRenderThread(() -> withListener(screen, "SelectClickListener").size()));
        assertTrue(GameWorldTest.onRenderThread(() -> GameHudTest.<dorvabex.game.ui.RecipePanel>get(screen, "recipePanel").isOpen()));
    }
}
