/*
 * Removes the toast table it was given when clicked. It clears ToastNotifier.currentToast only if
 * that still points at this table, so a newer toast stays tracked.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/** A click on the modal toast removes it. */
class CloseListener extends ClickListener {
    final Table tab;

    CloseListener(Table tab) {
        this.tab = tab;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        tab.remove();
        if (ToastNotifier.currentToast == tab) ToastNotifier.currentToast = null;
    }
}
