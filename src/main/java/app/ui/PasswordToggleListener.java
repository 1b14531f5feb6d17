/*
 * Switches the owner's password field between masked and plain text on each change event and swaps
 * the toggle button's up and down images to match. The listener's own flag is the only record of
 * the current mode. It starts true, so the field is expected to start in password mode.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

class PasswordToggleListener extends ChangeListener {
    final AddCharacterScreen owner;
    final ImageButton toggleButton;
    final TextureRegionDrawable maskedUp;
    final TextureRegionDrawable plainUp;
    final TextureRegionDrawable maskedDown;
    final TextureRegionDrawable plainDown;
    /**
     * Flipped before it is used, so the first press turns masking off and shows the plain images.
     */
    boolean masked = true;

    PasswordToggleListener(AddCharacterScreen owner,
                           ImageButton toggleButton,
                           TextureRegionDrawable maskedUp,
                           TextureRegionDrawable plainUp,
                           TextureRegionDrawable maskedDown,
                           TextureRegionDrawable plainDown) {
        this.owner = owner;
        this.toggleButton = toggleButton;
        this.maskedUp = maskedUp;
        this.plainUp = plainUp;
        this.maskedDown = maskedDown;
        this.plainDown = plainDown;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        masked = !masked;
        owner.passwordField.setPasswordMode(masked);
        // getStyle returns the button's style object, and these assignments change it in place for
        // every button that shares that object.
        toggleButton.getStyle().imageUp = masked ? maskedUp : plainUp;
        toggleButton.getStyle().imageDown = masked ? maskedDown : plainDown;
    }
}
