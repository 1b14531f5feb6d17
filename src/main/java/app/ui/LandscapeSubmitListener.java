/*
 * Calls the screen's submit when the landscape start button fires a change event, which happens
 * when it is clicked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class LandscapeSubmitListener extends ChangeListener {

    final CharacterCreateScreen screen;

    LandscapeSubmitListener(CharacterCreateScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.submit();
    }
}
