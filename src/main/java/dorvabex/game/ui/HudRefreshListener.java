/*
 * On any change event from the actor it is attached to, refreshes the chat hint and then the chat
 * style on the shared GameHud.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class HudRefreshListener extends ChangeListener {
    final GameHud hud;
    HudRefreshListener(GameHud hud) { this.hud = hud; }
    @Override public void changed(ChangeEvent event, Actor actor) {
        hud.refreshChatHint();
        hud.refreshChatStyle();
    }
}
