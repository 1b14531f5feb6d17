package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** The X button of the NPC dialog ends the conversation. */
class CloseClickListener extends ClickListener {
    final NpcDialog dialog;

    CloseClickListener(NpcDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        dialog.fireEnd();
    }
}
