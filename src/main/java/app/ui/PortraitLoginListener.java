package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Change listener for the Login button of the portrait layout; it forwards to owner.submit().
 */
class PortraitLoginListener extends ChangeListener {
    final AddCharacterScreen owner;

    PortraitLoginListener(AddCharacterScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        owner.submit();
    }
}
