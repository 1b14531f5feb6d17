/*
 * Change listener for the checkbox in a MenuScreen toggle row: it flips the ToggleItem, plays
 * sound 4 and then sets the checkbox from the item's state.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class ToggleChangeListener extends ChangeListener {
    final ToggleItem item;
    final ImageButton button;
    final MenuScreen screen;

    ToggleChangeListener(MenuScreen gridCols, ToggleItem ti, ImageButton btn) {
        this.screen = gridCols;
        this.item = ti;
        this.button = btn;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        item.toggle();
        Assets.playSound(4);
        // The item is the source of truth, so the button's checked state is copied from it rather
        // than left as the click set it.
        button.setChecked(item.isEnabled());
    }
}
