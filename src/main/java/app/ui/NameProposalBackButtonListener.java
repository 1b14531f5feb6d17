/*
 * A change listener that plays sound 3, then asks its owning NameProposalScreen to dismiss and,
 * once that finishes, sets the game's screen to the owner's returnScreen.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class NameProposalBackButtonListener extends ChangeListener {
    final NameProposalScreen owner;

    NameProposalBackButtonListener(NameProposalScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        this.owner.dismiss(() -> this.owner.game.setScreen(this.owner.returnScreen));
    }
}
