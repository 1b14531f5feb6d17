/*
 * Key handler for a dialog input: Enter or numpad Enter runs the dialog's onConfirm when one is
 * set, then closes the dialog with no dismiss action and consumes the key, while other keys pass
 * on.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Enter in the single-line input confirms, as the OK button does.
 */
class InputEnterListener extends InputListener {
    InputEnterListener(DialogSpec dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode != Input.Keys.ENTER && keycode != Input.Keys.NUMPAD_ENTER) return false;
        if (dialog.buttons.onConfirm != null) {
            dialog.buttons.onConfirm.run();
        }
        DialogUtils.close(null);
        return true;
    }

    final DialogSpec dialog;
}
