/*
 * Steps the minimap zoom to the next of three levels on each click and passes the result to the
 * owner.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ZoomCycleListener extends ClickListener {
    final GameHud owner;

    ZoomCycleListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent e, float x, float y) {
        // Cycle through 3 zoom levels: 60 -> 40 -> 25 -> 60 ...
        final int defaultZoom = MathUtils.clamp(25, 5, 60);
        final int midZoom     = MathUtils.clamp(40, 5, 60);
        final int farZoom     = MathUtils.clamp(60, 5, 60);
        // dz and mz take the larger of neighbouring levels, so dz is at least defaultZoom and mz
        // is at least dz.
        final int dz = (midZoom  >= defaultZoom) ? midZoom  : defaultZoom;
        final int mz = (farZoom  >= dz)          ? farZoom  : dz;
        int next;
        // The next level is chosen by range: a zoom of 30 is above 25 and at most 40, so it goes
        // to 25, and anything above 40 goes to 40.
        if (owner.minimapZoom <= defaultZoom) next = mz;
        else if (owner.minimapZoom <= dz)     next = defaultZoom;
        else                                  next = dz;
        owner.setMinimapZoom(next);
    }
}
