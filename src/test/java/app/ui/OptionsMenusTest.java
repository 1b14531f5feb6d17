/*
 * Builds a MainGame on the shared headless app with its real assets and drives the options and
 * key-binding screens through their own buttons, slider and input processor. Results are read back
 * from storage, through a fresh Settings or the key-binding preferences, rather than from the
 * screens. The static finders walk the stage tree and are also used by other screens' tests.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The front-end screens driven through their own widgets, on a headless app with the real assets. */
class OptionsMenusTest {

    static MainGame game() {
        HeadlessGdx.start();
        MainGame game = new MainGame();
        // Assets are static and last for the whole JVM, so they are queued and initialized only by
        // the first game built.
        if (Assets.currentFont == null) {
            Assets.queueAssets(game.settings);
            Assets.initialize(game.settings);
        }
        return game;
    }

    /** A game whose login server is at that port on this machine. */
    static MainGame game(int loginPort) {
        // The property is set only while the game is built, and it is cleared in finally so later
        // games, even after a failed build, do not inherit it.
        System.setProperty("dorvabex.loginPort", Integer.toString(loginPort));
        try {
            return game();
        } finally {
            System.clearProperty("dorvabex.loginPort");
        }
    }

    static <T extends Actor> List<T> find(Stage stage, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Walks depth-first from the root, with each parent before its children, so the list
        // follows stage order.
        collect(stage.getRoot(), type, found);
        return found;
    }

    static <T extends Actor> void collect(Actor actor, Class<T> type, List<T> found) {
        if (type.isInstance(actor)) found.add(type.cast(actor));
        if (actor instanceof Group) for (Actor child : ((Group) actor).getChildren()) collect(child, type, found);
    }

    static TextButton button(Stage stage, String text) {
        // Returns the first exact label match; the AssertionError makes a bare call an assertion
        // that such a label exists.
        for (TextButton b : find(stage, TextButton.class)) if (b.getText().toString().equals(text)) return b;
        throw new AssertionError("no button " + text);
    }

    @Test
    void optionsSavedAndReadBackAfterANewLoad() {
        MainGame game = game();
        MenuScreen options = OptionsMenus.createOptionsScreen(game);
        game.setScreen(options);
        // Checkboxes in list order: Show FPS, Circular Bars, Quest Indicator, Show Creature Levels.
        List<ImageButton> boxes = find(options.getStage(), ImageButton.class);
        // Only ImageButtons whose last listener is a ToggleChangeListener count as checkboxes,
        // which keeps them in list order.
        boxes.removeIf(b -> b.getListeners().size == 0 || !(b.getListeners().peek() instanceof ToggleChangeListener));
        // The checks below expect these toggles to turn Circular Bars and Show Creature Levels on
        // and Quest Indicator off.
        boxes.get(1).toggle();
        boxes.get(2).toggle();
        boxes.get(3).toggle();
        Slider sound = find(options.getStage(), Slider.class).get(0);
        sound.setValue(0.3f);
        // A touchUp is fired after the value is set, as the end of a drag on the knob would.
        sound.fire(event(InputEvent.Type.touchUp));
        button(options.getStage(), "Save").toggle();
        assertInstanceOf(AccountListScreen.class, game.getScreen());

        Settings loaded = new Settings();
        // A new Settings loaded from storage shows what Save wrote, not what the screen holds in
        // memory.
        SettingsManager.loadSettings(loaded);
        assertTrue(loaded.isCircularBars());
        assertFalse(loaded.isQuestIndicator());
        assertTrue(loaded.isShowCreatureLevels());
        assertEquals(0.3f, loaded.getSoundEffectVolume(), 0.001f);
    }

    @Test
    void aKeyBindingIsCapturedAndReset() {
        MainGame game = game();
        // Preferences persist between runs, so Move Right is reset to start at its default label.
        KeyBindings.resetDefaults();
        // The headless input keeps no processor; this one does, so the prompt's key capture can be reached.
        Input headless = Gdx.input;
        InputProcessor[] processor = new InputProcessor[1];
        // setInputProcessor is both kept here and passed on to the headless input; only
        // getInputProcessor is answered from the kept value.
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class }, (p, m, a) -> {
            if (m.getName().equals("setInputProcessor")) processor[0] = (InputProcessor) a[0];
            return m.getName().equals("getInputProcessor") ? processor[0] : m.invoke(headless, a);
        });
        try {
            game.setScreen(OptionsMenus.createKeybindScreen(game));
            button(((MenuScreen) game.getScreen()).getStage(), "Move Right: [Right]").toggle();
            // Stands in for the user pressing D while the prompt waits to capture a key.
            processor[0].keyDown(Input.Keys.D);
            button(((MenuScreen) game.getScreen()).getStage(), "Move Right: [D]");
            assertEquals(Input.Keys.D, Gdx.app.getPreferences("dorvabex_keybinds").getInteger("MOVE_RIGHT"));

            button(((MenuScreen) game.getScreen()).getStage(), "Reset to Defaults").toggle();
            button(((MenuScreen) game.getScreen()).getStage(), "Move Right: [Right]");
            assertEquals(Input.Keys.RIGHT, KeyBindings.getKey(KeyAction.MOVE_RIGHT));
        } finally {
            // Restored even on failure, so later tests see the plain headless input.
            Gdx.input = headless;
        }
    }

    /**
     * The event carries only a type, with no stage, pointer or coordinates.
     */
    static InputEvent event(InputEvent.Type type) {
        InputEvent e = new InputEvent();
        e.setType(type);
        return e;
    }
}
