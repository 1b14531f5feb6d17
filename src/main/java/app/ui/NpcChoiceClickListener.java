/*
 * Click listener for an NpcDialog choice: each completed click runs the stored Runnable, and a
 * null Runnable turns clicks into no-ops.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class NpcChoiceClickListener extends ClickListener {
    final Runnable action;
    final NpcDialog owner;

    NpcChoiceClickListener(NpcDialog owner, Runnable on) {
        this.owner = owner;
        this.action = on;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (action != null) {
            action.run();
        }
    }
}
