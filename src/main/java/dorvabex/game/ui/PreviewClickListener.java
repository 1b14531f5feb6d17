/*
 * Sends a use-item request for its fixed index when clicked and logs any thrown error. The owner's
 * slot popup is closed afterwards either way.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PreviewClickListener extends ClickListener {
    final int index;
    final GameHud owner;

    PreviewClickListener(GameHud owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        try {
            owner.net.sendUseItem(index);
        } catch (Exception e) {
            Gdx.app.error("GameUI", "Preview click", e);
        }
        owner.closeSlotPopup();
    }
}
