/*
 * Plays a click sound, then shows a new AccountListScreen once the vocation screen's exit
 * animation completes.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class ShowNewScreenListener extends ChangeListener {
    final VocationScreen owner;

    ShowNewScreenListener(VocationScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // The screen switch is passed as animateOut's completion callback.
        owner.animateOut(() -> {
            owner.game.setScreen(new AccountListScreen(owner.game));
        });
    }
}
