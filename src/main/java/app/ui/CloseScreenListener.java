/*
 * Handles the back button in the MenuScreen header: it plays sound 3, then slides the panel out
 * and only afterwards runs the Back entry's action.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class CloseScreenListener extends ChangeListener {
    final MenuScreen screen;

    CloseScreenListener(MenuScreen gridCols) {
        this.screen = gridCols;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        // closeThen ignores calls once closing has begun, so repeated clicks run the Back action
        // only once, although each click still plays the sound.
        screen.closeThen(() -> screen.backItem.getAction().run());
    }
}
