/*
 * Lets the minimap be panned by a left-button drag, recentred on the player with the middle
 * button, and tapped to select a tile. A release that never moved more than 8 px counts as a tap:
 * it clears the selection if that tile is already selected, or selects it and notifies
 * tileListener.
 */
package dorvabex.game.ui;

import app.ui.CellPos;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class MapDragListener extends InputListener {
    final GameHud owner;

    MapDragListener(GameHud owner) {
        this.owner = owner;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (button == 0) {
            owner.mapDragging = true;
            owner.tapCandidate = true;
            owner.dragStartX = x;
            owner.dragStartY = y;
            return true;
        }
        if (button == 2) {
            // Middle click -> reset the view to the player's position
            owner.viewZ = owner.player.getPosZ();
            owner.viewX = owner.player.getPosX();
            owner.viewY = owner.player.getPosY();
            owner.centerMap(owner.viewZ);
            owner.refreshMinimap();
            return true;
        }
        // Other buttons return false, so this listener does not take the touch.
        return false;
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (!owner.mapDragging) return;
        float cw = owner.minimapContent.getWidth();
        if (cw <= 1) return;
        // The content width is split into minimapZoom*2+1 cells: width 310 at zoom 25 gives 51
        // cells of about 6.08 px each.
        float cellSize = cw / (owner.minimapZoom * 2 + 1);
        float dx = x - owner.dragStartX;
        float dy = y - owner.dragStartY;
        if (owner.tapCandidate && (Math.abs(dx) > 8f || Math.abs(dy) > 8f)) owner.tapCandidate = false;
        int shiftX = MathUtils.round(-dx / cellSize);
        // A 13 px drag to the left at 6.08 px per cell gives shiftX = round(2.14) = 2. The
        // vertical shift has the opposite sign to the horizontal one.
        int shiftY = MathUtils.round(dy / cellSize);
        if (shiftX == 0 && shiftY == 0) return;
        owner.viewX += shiftX;
        owner.viewY += shiftY;
        // The start point moves by the whole cells applied, not to the pointer, so the leftover
        // fraction carries over and slow drags still add up; the 13 px drag leaves 0.84 px
        // pending.
        owner.dragStartX += -shiftX * cellSize;
        owner.dragStartY += shiftY * cellSize;
        owner.refreshMinimap();
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        if (button != 0) return;
        boolean wasTap = owner.tapCandidate;
        owner.tapCandidate = false;
        owner.mapDragging = false;
        if (!wasTap) return;
        CellPos tile = owner.tileAt(x, y);
        if (tile == null) return;
        if (owner.isTileSelected(tile)) {
            owner.clearTileSelection();
            return;
        }
        owner.selectTile(tile);
        if (owner.tileListener != null) owner.tileListener.accept(tile);
    }
}
