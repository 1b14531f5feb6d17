package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Opens the prompt for adding an existing account, sharing this screen's save and profile objects.
 */
class AddExistingListener extends ChangeListener {
    final AccountListScreen owner;

    AddExistingListener(AccountListScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        owner.app.setScreen(new CharacterCreateScreen2(owner.app, owner.save, owner.profile));
    }
}
