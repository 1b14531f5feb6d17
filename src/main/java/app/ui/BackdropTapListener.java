package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** A tap on the dimmed backdrop, outside the panel, takes focus from the text fields and hides the keyboard. */
class BackdropTapListener extends ClickListener {
    final Stage stage;

    BackdropTapListener(CharacterCreateScreen screen) {
        this(screen.stage);
    }

    BackdropTapListener(PasswordScreen screen) {
        this(screen.stage);
    }

    BackdropTapListener(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        stage.setKeyboardFocus(null);
        Gdx.input.setOnscreenKeyboardVisible(false);
    }
}
