/*
 * Lets the Back or Escape key close the name proposal panel, sliding it out before switching to
 * the character creation screen passed in.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class NameProposalBackKeyListener extends InputListener {
    final MainGame game;
    final CharacterCreateScreen returnScreen;
    final NameProposalScreen panel;

    NameProposalBackKeyListener(NameProposalScreen panel, MainGame game, CharacterCreateScreen returnScreen) {
        this.panel = panel;
        this.game = game;
        this.returnScreen = returnScreen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == com.badlogic.gdx.Input.Keys.BACK || keycode == com.badlogic.gdx.Input.Keys.ESCAPE) {
            Assets.playSound(3);
            panel.dismiss(() -> game.setScreen(returnScreen));
            // Returning true marks the key as handled so it goes no further; any other key returns
            // false.
            return true;
        }
        return false;
    }
}
