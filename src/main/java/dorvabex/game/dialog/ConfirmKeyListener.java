/*
 * Treats Ctrl+Enter as confirmation, using either Ctrl key with either the main or the numpad
 * Enter. It runs the dialog's onConfirm if one is set, then calls DialogUtils.close, and consumes
 * the key.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/**
 * Listener para tecla de confirmação em diálogos.
 */
class ConfirmKeyListener extends InputListener {
    ConfirmKeyListener(DialogSpec dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Ctrl is polled from Gdx.input at the moment Enter arrives, because keyDown reports only
        // the single keycode that was pressed.
        boolean isCtrl = Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) ||
                          Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT);
        boolean isEnter = keycode == Input.Keys.ENTER || keycode == Input.Keys.NUMPAD_ENTER;
        if (isCtrl && isEnter) {
            if (dialog.buttons.onConfirm != null) {
                dialog.buttons.onConfirm.run();
            }
            DialogUtils.close(null);
            return true;
        }
        return false;
    }

    final DialogSpec dialog;
}
