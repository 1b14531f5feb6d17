/*
 * Swaps the chat field between its focused and normal style whenever it gains or loses keyboard
 * focus, then has the owner refresh the chat hint and chat styling.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

class FocusStyleListener extends FocusListener {
    final GameHud owner;

    FocusStyleListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        if (actor != owner.chatField) return;
        owner.chatField.setStyle(focused ? owner.fieldStyleFocused : owner.fieldStyle);
        owner.chatField.invalidate();
        owner.refreshChatHint();
        owner.refreshChatStyle();
    }
}
