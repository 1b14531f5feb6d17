/*
 * A tap outside any text field clears the stage's keyboard focus and hides the on-screen keyboard.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PasswordOutsideTapListener extends ClickListener {
    final PasswordScreen screen;

    PasswordOutsideTapListener(PasswordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor t = event.getTarget();
        // Walks from the tapped actor up through its parents, and a text field or an actor named
        // INPUT_WRAPPER anywhere on that path leaves the focus unchanged.
        while (t != null) {
            if (t instanceof TextField || "INPUT_WRAPPER".equals(t.getName())) return;
            t = t.getParent();
        }
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
