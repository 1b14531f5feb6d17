/*
 * Click listener used by OutfitShop: each completed click runs the stored Runnable, and clicks do
 * nothing when that Runnable is null.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RunClickListener extends ClickListener {
    final Runnable action;
    final OutfitShop owner;

    RunClickListener(OutfitShop owner, Runnable on) {
        this.owner = owner;
        this.action = on;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (action != null) {
            action.run();
        }
    }
}
