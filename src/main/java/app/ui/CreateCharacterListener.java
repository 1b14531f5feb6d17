package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Moves to vocation selection, handing over the same game and login clients this screen uses.
 */
class CreateCharacterListener extends ChangeListener {
    final AccountListScreen owner;

    CreateCharacterListener(AccountListScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        owner.app.setScreen(new VocationScreen(owner.app, owner.gameClient, owner.loginClient));
    }
}
