package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Header back button: leaves the detail panel for the list, or else closes with onClose.
 */
class MenuButtonListener extends ClickListener {
    MenuButtonListener(DialogSpec spec) {
        this.spec = spec;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (DialogUtils.gridPanel != null && DialogUtils.gridPanel.isVisible()) {
            DialogUtils.showMain();
        } else if (spec.onClose != null) {
            DialogUtils.close(spec.onClose);
        }
    }

    final DialogSpec spec;
}
