package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Opens the prompt for adding an existing account, sharing this screen's game and login clients.
 */
class AddExistingListener extends ChangeListener {
    final AccountListScreen owner;

    AddExistingListener(AccountListScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        owner.app.setScreen(new AddCharacterScreen(owner.app, owner.gameClient, owner.loginClient));
    }
}
