/*
 * Asks the server for the next depot page, but only when the owner reports touch blocked and no
 * page request is pending; no upper page limit is checked here.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class NextPageListener extends ClickListener {
    final GameHud owner;

    NextPageListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (!owner.isTouchBlocked()) return;
        if (owner.pageRequested) return;
        // Requests the page after depotPage; pageRequested blocks repeat clicks until it is cleared.
        final int targetPage = owner.depotPage + 1;
        owner.pageRequested = true;
        try {
            owner.net.requestSwitchDepotPage(targetPage);
        } catch (Exception e) {
            // Clearing the flag after a failed send keeps the button usable.
            owner.pageRequested = false;
            Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", e);
        }
    }
}
