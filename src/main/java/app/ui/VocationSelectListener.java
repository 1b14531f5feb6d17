/*
 * Marks one vocation button as selected and shows that vocation's translated description in the
 * owner's label.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

class VocationSelectListener extends ChangeListener {
    final NinePatchDrawable upDrawable;
    final NinePatchDrawable downDrawable;
    final int index;
    final String key;
    final ChoiceRecord source;
    final VocationScreen owner;

    VocationSelectListener(VocationScreen owner, NinePatchDrawable upDrawable, NinePatchDrawable downDrawable, int index, String key, ChoiceRecord source) {
        this.owner = owner;
        this.upDrawable = upDrawable;
        this.downDrawable = downDrawable;
        this.index = index;
        this.key = key;
        this.source = source;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor) {
        // All buttons are first reset to the up drawable. The pressed actor, which must be an
        // ImageButton for the casts below, then gets the down drawable for both states, so only it
        // looks selected, even while held.
        for (ImageButton b : owner.vocationButtons) {
            b.getStyle().up = upDrawable;
            b.getStyle().down = upDrawable;
        }
        ((ImageButton) actor).getStyle().up = downDrawable;
        ((ImageButton) actor).getStyle().down = downDrawable;
        owner.selectedIndex = index;
        Assets.playSound(3);
        String txt = Assets.translate(key, source.descriptionKey);
        Assets.setLabelText(owner.descriptionLabel, txt);
    }
}
