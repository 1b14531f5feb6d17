/*
 * Cancel button listener: plays sound 3, then dismisses the dialog and passes it the onCancel
 * callback.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DialogCancelListener extends ChangeListener {
    final DialogScreen dialog;

    DialogCancelListener(DialogScreen dialog) {
        this.dialog = dialog;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        dialog.dismiss(dialog.onCancel);
    }
}
