/*
 * Clears keyboard focus and hides the on-screen keyboard on taps that land outside every text
 * field. It walks from the tapped actor up through its parents. It returns without acting if it
 * meets a TextField or a holder named INPUT_WRAPPER.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class OutsideTapListener extends ClickListener {

    final CharacterCreateScreen screen;

    OutsideTapListener(CharacterCreateScreen screen) {
        this.screen = screen;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        Actor target = event.getTarget();
        while (target != null) {
            if (target instanceof TextField) {
                return;
            }
            if ("INPUT_WRAPPER".equals(target.getName())) {
                return;
            }
            target = target.getParent();
        }
        screen.stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
