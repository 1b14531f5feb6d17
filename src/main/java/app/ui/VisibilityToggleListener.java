/*
 * Switches the password field's masking on each change event from the eye button, and swaps the
 * button's up and down images to match. The flag is the value passed to setPasswordMode, so it
 * tracks masking, and it starts true because PasswordScreen creates the field masked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

class VisibilityToggleListener extends ChangeListener {
    final PasswordScreen screen;
    final ImageButton button;
    final TextureRegionDrawable visibleUp;
    final TextureRegionDrawable hiddenUp;
    final TextureRegionDrawable visibleDown;
    final TextureRegionDrawable hiddenDown;
    /**
     * Starts true, so the first change turns masking off and shows hiddenUp and hiddenDown.
     */
    boolean visible = true;

    VisibilityToggleListener(PasswordScreen screen, ImageButton button,
                             TextureRegionDrawable visibleUp,
                             TextureRegionDrawable hiddenUp,
                             TextureRegionDrawable visibleDown,
                             TextureRegionDrawable hiddenDown) {
        this.screen = screen;
        this.button = button;
        this.visibleUp = visibleUp;
        this.hiddenUp = hiddenUp;
        this.visibleDown = visibleDown;
        this.hiddenDown = hiddenDown;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        visible = !visible;
        screen.passwordField.setPasswordMode(visible);
        // The style is edited in place, so the new images appear on the button's next draw.
        button.getStyle().imageUp = visible ? visibleUp : hiddenUp;
        button.getStyle().imageDown = visible ? visibleDown : hiddenDown;
    }
}
