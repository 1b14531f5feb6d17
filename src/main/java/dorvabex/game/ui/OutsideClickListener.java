/*
 * Toggles the chat input on clicks that land outside the chat. Clicks on the input stack, the chat
 * field, anything inside dimBackdrop or the chat button are ignored. Any other click hides the
 * input if it is visible and shows it otherwise.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class OutsideClickListener extends ClickListener {
    final GameHud hud;
    OutsideClickListener(GameHud hud) { this.hud = hud; }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        // Don't steal the click if it came from the input or from an open panel
        Actor target = event.getTarget();
        if (hud.isAncestor(target, hud.chatInputStack) || hud.isAncestor(target, hud.chatField)) return;
        if (target.isDescendantOf(hud.dimBackdrop)) return;
        if (hud.isAncestor(target, hud.chatButton)) return;
        // The current visibility of the input stack decides which way the toggle goes.
        if (hud.chatInputStack.isVisible()) hud.unfocusChat();
        else hud.focusChatInput();
    }
}
