/*
 * Captures the next key press to rebind one action. It then hands input back to the processor that
 * was active before, removes the prompt overlay and runs the optional callback. ESCAPE closes the
 * prompt without changing the binding.
 */
package dorvabex.game.dialog;

import app.ui.KeyAction;
import app.ui.KeyBindings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputProcessor;

class KeyCaptureListener extends InputAdapter {

    final KeyPromptOverlay overlay;
    final KeyAction binding;
    final InputProcessor previousProcessor;
    final Runnable callback;

    KeyCaptureListener(KeyPromptOverlay overlay, KeyAction binding, InputProcessor processor, Runnable callback) {
        this.overlay = overlay;
        this.binding = binding;
        this.previousProcessor = processor;
        this.callback = callback;
    }

    @Override
    public boolean keyDown(int keycode) {
        if (keycode != Input.Keys.ESCAPE) {
            KeyBindings.setKey(binding, keycode);
        }

        // The earlier processor is restored before the callback runs, so any input the callback
        // sets up starts from the restored state.
        Gdx.input.setInputProcessor(previousProcessor);
        overlay.remove();
        if (callback != null) {
            callback.run();
        }
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return true; // block other UI input
    }
}
