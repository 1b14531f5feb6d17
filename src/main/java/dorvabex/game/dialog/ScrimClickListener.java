package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A tap on the scrim around the open dialog dismisses it, as the back key does.
 */
class ScrimClickListener extends ClickListener {
    @Override
    public void clicked(InputEvent event, float x, float y) {
        DialogSpec spec = DialogUtils.activeSpec;
        if (spec != null && spec.onDismiss != null) DialogUtils.close(spec.onDismiss);
    }
}
