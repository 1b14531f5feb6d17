/*
 * Starts the login flow for the selected row. It passes the entry's display name and account id to
 * the password screen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

/**
 * Opens the password screen for the selected entry, passing the shared game and login clients
 * along.
 */
class PlayListener extends ChangeListener {
    final AccountListScreen owner;

    PlayListener(AccountListScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        // The handler returns quietly, without a sound or a screen change, unless selectedIndex
        // points at a valid entry. This matches the same range updatePlayEnabled uses.
        if (owner.selectedIndex < 0 || owner.selectedIndex >= owner.entries.size()) {
            return;
        }
        Assets.playSound(3);
        CharacterRecord entry = owner.entries.get(owner.selectedIndex);
        owner.app.setScreen(new PasswordScreen(owner.app, entry.displayName, entry.accountId, owner.gameClient, owner.loginClient));
    }
}
