package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Escape or Android Back on the main menu slides the panel out and quits. */
class BackKeyListener7 extends InputListener {
    final AccountListScreen screen;

    BackKeyListener7(AccountListScreen screen) {
        this.screen = screen;
    }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
            Assets.setAudioSetting(3);
            screen.transitionOut(() -> Gdx.app.exit());
            return true;
        }
        return false;
    }
}
