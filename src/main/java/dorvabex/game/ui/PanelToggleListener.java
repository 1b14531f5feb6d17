/*
 * Toggles the chat on each click. The chat group's current visibility decides whether the owner
 * opens or closes it.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Listener para clique no botão de toggle do chat.
 */
class PanelToggleListener extends ClickListener {
    PanelToggleListener(GameHud owner) {
        this.owner = owner;
    }
    @Override public void clicked(InputEvent e, float x, float y) {
        if (!owner.chatGroup.isVisible()) owner.openChat(); else owner.closeChat();
    }

    final GameHud owner;
}
