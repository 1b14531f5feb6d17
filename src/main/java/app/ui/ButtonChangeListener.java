/*
 * Change listener for a list button that MenuScreen builds: each change plays sound 3, then runs
 * the bound ActionItem's action straight away.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;

class ButtonChangeListener extends ChangeListener {
    final ActionItem item;
    final MenuScreen screen;

    ButtonChangeListener(MenuScreen gridCols, ActionItem ai) {
        this.screen = gridCols;
        this.item = ai;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        item.getAction().run();
    }
}
