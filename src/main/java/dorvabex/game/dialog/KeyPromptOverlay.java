/*
 * Shows a full-screen dimmed prompt naming the action to rebind. Constructing it is the whole
 * call: it adds itself to the stage and takes focus. It also swaps the global input processor for
 * a KeyCaptureListener, which holds the previous processor and later removes this overlay and
 * restores that processor.
 */
package dorvabex.game.dialog;

import app.ui.Assets;
import app.ui.KeyAction;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

public class KeyPromptOverlay extends Table {

    public KeyPromptOverlay(Stage stage, KeyAction binding, Runnable callback) {
        setFillParent(true);
        setTouchable(Touchable.enabled);

        // A single black pixel at 80% alpha, stretched as the table background, dims everything
        // behind the prompt. The pixmap can be disposed once the texture has been built from it.
        Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pix.setColor(0, 0, 0, .8f);
        pix.fill();
        setBackground(new TextureRegionDrawable(new TextureRegion(new Texture(pix))));
        pix.dispose();

        Label label = new Label("Press any key for:\n" + binding.getName(), new Label.LabelStyle(Assets.currentFont, Color.WHITE));
        label.setAlignment(Align.center);
        add(label).center();

        stage.addActor(this);
        stage.setKeyboardFocus(this);
        stage.setScrollFocus(this);

        // This is read before the swap so the listener can hand input back to it after a key is
        // pressed.
        InputProcessor previousProcessor = Gdx.input.getInputProcessor();
        Gdx.input.setInputProcessor(new KeyCaptureListener(this, binding, previousProcessor, callback));
    }
}
