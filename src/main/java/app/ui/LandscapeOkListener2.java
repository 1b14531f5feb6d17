package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * OK button handler for the landscape-built content; starts the game through the screen.
 */
class LandscapeOkListener2 extends ChangeListener {
    final VocationScreen screen;
    LandscapeOkListener2(VocationScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        screen.startGame();
    }
}
