package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class NpcDialogTapListener extends ClickListener {
    final NpcDialog dialog;

    NpcDialogTapListener(NpcDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // The focus stays on the NPC window, whose back key ends the talk.
        event.getStage().setKeyboardFocus(event.getListenerActor());
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
