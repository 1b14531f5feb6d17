/*
 * Click listener for an OutfitShop button: each click runs the stored action when it is not null
 * and then always unchecks the TextButton, so the button drops back to its unchecked look after
 * every press.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RunAndUncheckClickListener extends ClickListener {
    final Runnable action;
    final TextButton button;
    final OutfitShop owner;

    RunAndUncheckClickListener(OutfitShop owner, Runnable on, TextButton btn) {
        this.owner = owner;
        this.action = on;
        this.button = btn;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (action != null) {
            action.run();
        }
        button.setChecked(false);
    }
}
