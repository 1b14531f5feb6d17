/*
 * Switches chat to the private channel and focuses the input. It sets awaitingWhisperTarget when
 * no whisper target is set and clears it otherwise, then refreshes the hint text, the hint and the
 * chat button.
 */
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
        owner.chatMode = ChatChannel.PRIVATE;
        owner.switchChatTab();
        if (owner.whisperTarget == null) {
            owner.awaitingWhisperTarget = true;
            owner.focusChatInput();
        } else {
            owner.awaitingWhisperTarget = false;
            owner.focusChatInput();
        }
        owner.refreshChatHintText();
        owner.refreshChatHint();
        owner.updateChatButton();
    }
}
