/*
 * Click listener for a table row that tells taps from drags. touchDown records the stage position
 * and styles the table as pressed. touchDragged drops the pressed look once movement on either
 * axis exceeds the threshold. clicked runs the action only if no such drag happened, and touchUp
 * always restores the normal style.
 */
package dorvabex.game.dialog;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Listener para cliques que não são drag.
 */
class DragAwareClickListener extends ClickListener {
    DragAwareClickListener(Runnable action, Table panel, int type, float thresholdPx) {
        this.action = action;
        this.table = panel;
        this.type = type;
        this.dragThreshold = thresholdPx;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // Reset on every press, because the same listener handles each touch.
        dragged = false;
        // Stage coordinates do not depend on where the table sits, so the distance stays correct
        // even if the row moves under the pointer.
        startX = event.getStageX();
        startY = event.getStageY();
        DialogUtils.styleTable(table, type, true);
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        float dx = Math.abs(event.getStageX() - startX);
        float dy = Math.abs(event.getStageY() - startY);
        // Each axis is tested on its own rather than the diagonal. With a threshold of 10, a move
        // of 8 by 8 is still a tap, while 11 by 0 counts as a drag.
        if (!dragged && (dx > dragThreshold || dy > dragThreshold)) {
            dragged = true;
            DialogUtils.styleTable(table, type, false);
        }
        super.touchDragged(event, x, y, pointer);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        DialogUtils.styleTable(table, type, false);
        super.touchUp(event, x, y, pointer, button);
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (!dragged && action != null) {
            action.run();
        }
    }

    private final Runnable action;
    private final Table table;
    private final int type;
    private final float dragThreshold;
    private float startX;
    private float startY;
    private boolean dragged;
}
