/*
 * Forwards a change event, such as a button press, to the add-character screen's submit method,
 * which does the actual work.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class PanelSubmitListener extends ChangeListener {
    final AddCharacterScreen owner;

    PanelSubmitListener(AddCharacterScreen owner) {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        owner.submit();
    }
}
