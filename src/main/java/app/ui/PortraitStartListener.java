/*
 * Forwards a change event from the portrait layout's OK button to VocationScreen.startGame, which
 * checks the selection before connecting.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class PortraitStartListener extends ChangeListener {
    final VocationScreen screen;
    PortraitStartListener(VocationScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.startGame();
    }
}
