/*
 * On each click, sends requestTake for its slot through the owner's network object and logs any
 * exception. It then closes the slot popup, which happens even when sending fails.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Listener para clique em item do popup.
 */
class TakeItemClickListener extends ClickListener {
    TakeItemClickListener(GameHud owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }
    @Override public void clicked(InputEvent e, float x, float y) {
        try { owner.net.requestTake(slot); }
        catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar RequestTake", ex); }
        owner.closeSlotPopup();
    }

    final int slot;
    final GameHud owner;
}
