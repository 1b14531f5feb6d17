package dorvabex.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class PrevPageListener extends ClickListener {
    final GameHud owner;

    PrevPageListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (!owner.isTouchBlocked()) return;
        if (owner.pageRequested) return;
        // depotPage is treated as the current page, so there is no previous page at 0.
        if (owner.depotPage <= 0) return;
        final int targetPage = owner.depotPage - 1;
        // pageRequested blocks further page requests until it is cleared. It is cleared right away if
        // the send throws, so the button stays usable.
        owner.pageRequested = true;
        try {
            owner.net.requestSwitchDepotPage(targetPage);
        } catch (Exception e) {
            owner.pageRequested = false;
            Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", e);
        }
    }
}
