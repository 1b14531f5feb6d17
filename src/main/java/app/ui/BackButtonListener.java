/*
 * Handles the header back button: plays a sound and slides the screen's panel out, and only when
 * that slide ends switches to a new VocationScreen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class BackButtonListener extends ChangeListener {

    final CharacterCreateScreen screen;

    BackButtonListener(CharacterCreateScreen screen) {
        this.screen = screen;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        screen.transitionOut(() -> screen.game.setScreen(new VocationScreen(screen.game, screen.gameClient, screen.loginClient)));
    }
}
