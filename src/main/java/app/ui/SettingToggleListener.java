/*
 * Forwards each change event from the portrait save-password button to
 * PasswordScreen.toggleSaveOption, along with the stored string that the screen supplies as its
 * language.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class SettingToggleListener extends ChangeListener {
    final PasswordScreen screen;
    final String key;

    SettingToggleListener(PasswordScreen screen, String key) {
        this.screen = screen;
        this.key = key;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.toggleSaveOption(key);
    }
}
