package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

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
        GameScreen screen = server.enter();
        // No graphics packs: every item is drawn without a sprite.
        Assets.itemLoader = new ItemSpriteLoader(null, "");
        GameHudTest.resize(screen, 1468, 918);
        return screen;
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
        Vector2 at = GameWorldTest.onRenderThread(() -> slot.localToStageCoordinates(new Vector2(slot.getWidth() / 2f, slot.getHeight() / 2f)));
        GameWorldTest.onRenderThread(() -> {
            for (InputEvent.Type type : new InputEvent.Type[] { InputEvent.Type.touchDown, InputEvent.Type.touchUp }) {
                InputEvent e = new InputEvent();
                e.setType(type);
                e.setStage(screen.stage);
                e.setStageX(at.x);
                e.setStageY(at.y);
                slot.fire(e);
            }
            return null;
        });
        // 167: store hotbar slot 7 in the first free depot slot, 1.
        int n = server.in.read() | server.in.read() << 8;
        byte[] body = new byte[n];
        server.in.readFully(body);
        assertArrayEquals(new byte[] { (byte) 167, 7, 1 }, body);
    }

    /** The actors under root that carry a listener of the named class, in drawing order. */
    static void find(Actor root, String listener, List<Actor> found) {
        for (EventListener l : root.getListeners()) if (l.getClass().getSimpleName().equals(listener)) found.add(root);
        if (root instanceof Group) for (Actor child : ((Group) root).getChildren()) find(child, listener, found);
    }

    static int count(GameScreen screen, String listener, Consumer<List<Actor>> then) {
        List<Actor> found = new java.util.ArrayList<>();
        find(screen.stage.getRoot(), listener, found);
        if (then != null) then.accept(found);
        return found.size();
    }

    @Test
    void aRecipeListOpensTheShelvesAndATierNarrowsThem() throws Exception {
        GameScreen screen = enter();
        // 202 kind 0 "Cauldron": three recipes (id, name, known, level, favourite) on levels 0, 0 and 1.
        server.send(202, 0, 8, 'C', 'a', 'u', 'l', 'd', 'r', 'o', 'n', 3,
                22, 2, 1, 'A', 1, 0, 0,
                23, 2, 1, 'B', 1, 0, 0,
                24, 2, 1, 'C', 0, 1, 1);
        GameWorldTest.await(() -> count(screen, "SelectClickListener", null) == 3);
        // The tier tiles are favourites, all, levels 0, 1, 2: level 1 leaves one recipe.
        GameWorldTest.onRenderThread(() -> count(screen, "TierClickListener", tiles -> {
            for (EventListener l : tiles.get(3).getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(new InputEvent(), 0f, 0f);
        }));
        assertEquals(1, (int) GameWorldTest.onRenderThread(() -> count(screen, "SelectClickListener", null)));
        assertTrue(GameWorldTest.onRenderThread(() -> GameHudTest.<dorvabex.game.ui.RecipePanel>get(screen, "recipePanel").isOpen()));
    }
}
