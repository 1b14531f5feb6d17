/*
 * Plays sound 3 and asks the add-character screen to hide its panel, replacing the screen with a
 * new account list only when the hide callback runs.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class BackToMenuListener extends ChangeListener {
    final AddCharacterScreen owner;

    BackToMenuListener(AddCharacterScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        owner.hidePanel(() -> owner.game.setScreen(new AccountListScreen(owner.game)));
    }
}
