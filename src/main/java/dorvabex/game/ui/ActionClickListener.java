package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Listener para clique no botão de ação.
 */
class ActionClickListener extends ClickListener {
    ActionClickListener(GameHud owner) {
        this.owner = owner;
    }
    /**
     * While a slot popup is open, the press only closes it. Returning true without super means
     * clicked() never fires for it.
     */
    @Override public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
        if (owner.slotPopup != null) { owner.closeSlotPopup(); return true; }
        return super.touchDown(e, x, y, pointer, button);
    }
    @Override public void clicked(InputEvent e, float x, float y) {
        // Clicks are ignored while the HUD is locked or touch is blocked.
        if (owner.inputLocked || owner.isTouchBlocked()) return;
        owner.net.sendMenuFooterChoice(0, 118);
    }

    final GameHud owner;
}
