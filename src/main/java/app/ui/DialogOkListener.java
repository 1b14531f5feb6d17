/*
 * OK button listener: plays sound 3, then dismisses the dialog and passes it the onOk callback.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DialogOkListener extends ChangeListener {
    final DialogScreen dialog;

    DialogOkListener(DialogScreen dialog) {
        this.dialog = dialog;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        dialog.dismiss(dialog.onOk);
    }
}
