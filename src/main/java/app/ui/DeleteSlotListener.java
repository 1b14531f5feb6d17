/*
 * On a touch of a row's delete icon, opens a confirmation screen. When the deletion is confirmed,
 * the character is removed from the saved settings, the settings are written out, and the
 * selection is adjusted before the list screen refreshes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class DeleteSlotListener extends InputListener {
    final int index;
    final AccountListScreen owner;

    DeleteSlotListener(AccountListScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Stopping the event keeps the touch from reaching the row's select listener.
        event.stop();
        Assets.playSound(3);
        owner.app.setScreen(OptionsMenus.createConfirmDeleteScreen(owner.app, () -> {
            owner.app.settings.getCharacters().remove(index);
            SettingsManager.saveSettings(owner.app.settings);
            // If the deleted row was selected, the selection is cleared. If a later row was
            // selected, its index shifts down by one: with row 3 selected and row 1 deleted, the
            // selection becomes 2.
            if (owner.selectedIndex == index) {
                owner.selectedIndex = -1;
            }
            if (owner.selectedIndex > index) {
                owner.selectedIndex--;
            }
            owner.refresh();
        }));
        return true;
    }
}
