package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A click anywhere on a toggle row flips its checkbox and reports the new state.
 */
class ToggleRowListener extends ClickListener {
    ToggleRowListener(ImageButton checkbox, DialogItem item) {
        this.checkbox = checkbox;
        this.item = item;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        checkbox.setChecked(!checkbox.isChecked());
        if (item.onToggle != null) {
            item.onToggle.accept(checkbox.isChecked());
        }
    }

    final ImageButton checkbox;
    final DialogItem item;
}
