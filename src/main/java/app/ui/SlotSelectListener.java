/*
 * On a row click, records the row's captured index as the selection and plays a sound. It then
 * checks only the matching button in rowButtons and re-enables the play button.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class SlotSelectListener extends ClickListener {
    final int index;
    final AccountListScreen owner;

    SlotSelectListener(AccountListScreen owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        owner.selectedIndex = index;
        Assets.playSound(3);
        for (int i = 0; i < owner.rowButtons.size(); i++) {
            owner.rowButtons.get(i).setChecked(i == owner.selectedIndex);
        }
        owner.updatePlayEnabled();
    }
}
