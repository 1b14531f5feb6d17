package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Header X button: closes the dialog and then runs its onDismiss.
 */
class CloseButtonListener extends ClickListener {
    CloseButtonListener(DialogSpec spec) {
        this.spec = spec;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        DialogUtils.close(spec.onDismiss);
    }

    final DialogSpec spec;
}
