package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PrivateChatListener extends ClickListener {
    final GameHud owner;

    PrivateChatListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        owner.chatMode = UiInit.PRIVATE;
        owner.rebuildChatLines();
        // With no whisper target the input is focused in a "needs target" state. Either way, focus
        // moves to the chat field.
        if (owner.whisperTarget == null) {
            owner.chatNeedsTarget = true;
            owner.focusChatInput();
        } else {
            owner.chatNeedsTarget = false;
            owner.focusChatInput();
        }
        owner.refreshChatHintText();
        owner.refreshChatHint();
        owner.updateChatButton();
    }
}
