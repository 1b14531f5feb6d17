/*
 * On a change event, plays sound 3 and dismisses the owning DialogScreen with its onOk value.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class SecondOptionListener extends ChangeListener {
    final DialogScreen parent;
    SecondOptionListener (DialogScreen parent) { this.parent = parent; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // onOk is read when the event fires, so a value set after construction is used.
        parent.dismiss(parent.onOk);
    }
}
