/*
 * Handles a tap on a proposed name in the portrait layout by filling that name in and sliding the
 * proposal panel away.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PortraitNameListener extends ChangeListener {
    final String name;
    final NameProposalScreen panel;

    PortraitNameListener(NameProposalScreen panel, String name) {
        this.panel = panel;
        this.name = name;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        Assets.playSound(3);
        if (panel.returnScreen != null) panel.returnScreen.setNameText(name);
        // dismiss runs this callback last, so the screen changes only after the slide-out ends.
        panel.dismiss(() -> panel.game.setScreen(panel.returnScreen != null ? panel.returnScreen : new AccountListScreen(panel.game)));
    }
}
