/*
 * Checks that deleting a saved character from the account list, through its confirm dialog,
 * removes it both from the shown rows and from the settings saved on disk. Two characters are
 * seeded and saved, and the list screen is shown. A touch on the delete button for index 1 opens a
 * dialog, and its OK is pressed. The dialog is rendered twice, then the screen and a freshly
 * loaded copy of the settings are checked.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;

import org.junit.jupiter.api.Test;

class AccountListScreenTest {

    @Test
    void anAccountDeletedThroughItsConfirmDialogLeavesTheListAndTheDisk() {
        MainGame game = OptionsMenusTest.game();
        game.settings.clearCharacters();
        game.settings.addCharacter(new CharacterRecord("1.6", "Alda", "", 1, 1, "0", "none", "none", "never"));
        game.settings.addCharacter(new CharacterRecord("1.6", "Bryn", "", 2, 1, "0", "none", "none", "never"));
        // Saving before the screen is built means the disk copy holds both characters, so the
        // reload at the end can only show one if the deletion was written back.
        SettingsManager.saveSettings(game.settings);
        AccountListScreen list = new AccountListScreen(game);
        game.setScreen(list);

        // The button is picked by its last listener being a DeleteSlotListener for index 1, the
        // second entry, Bryn, rather than by its place on the stage.
        ImageButton delete = OptionsMenusTest.find(StageRegistry.current, ImageButton.class).stream()
                .filter(b -> b.getListeners().peek() instanceof DeleteSlotListener
                        && ((DeleteSlotListener) b.getListeners().peek()).index == 1)
                .findFirst().get();
        InputEvent touch = OptionsMenusTest.event(InputEvent.Type.touchDown);
        delete.fire(touch);
        // A touch on delete does not remove the entry at once: it switches to a DialogScreen, and
        // assertInstanceOf also hands that dialog back typed so it can be rendered.
        DialogScreen dialog = assertInstanceOf(DialogScreen.class, game.getScreen());
        OptionsMenusTest.button(StageRegistry.current, "OK").toggle();
        // The panel slides out, then the confirmed action runs.
        dialog.render(1f);
        dialog.render(1f);

        AccountListScreen shown = assertInstanceOf(AccountListScreen.class, game.getScreen());
        // One row is left and index 0 is Alda, so it was the entry at index 1, Bryn, that went.
        assertEquals(1, shown.rowButtons.size());
        assertEquals("Alda", shown.entries.get(0).displayName);
        // A new Settings filled by loadSettings reads what is on disk, so this half proves the
        // deletion was persisted and not only held in memory.
        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        assertEquals(1, loaded.getCharacters().size());
        assertEquals("Alda", loaded.getCharacters().get(0).name);
    }
}
