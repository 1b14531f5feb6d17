/*
 * Change listener for a MenuScreen footer button, for example Save: each change plays sound 3,
 * then runs the bound ActionItem's action at once, with no slide-out animation before it.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class FooterButtonListener extends ChangeListener {
    final ActionItem item;
    final MenuScreen screen;

    FooterButtonListener(MenuScreen gridCols, ActionItem ai) {
        this.screen = gridCols;
        this.item = ai;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        item.getAction().run();
    }
}
