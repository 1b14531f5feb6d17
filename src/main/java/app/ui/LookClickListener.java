/*
 * Menu choice that looks at a cell: replaces the queued path and moves with a path from the
 * player's position to that cell, marks the goal as a look target, and closes the menu.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

class LookClickListener extends ClickListener {
    final CellPos cell;
    final GameScreen board;

    LookClickListener(GameScreen boardState, CellPos cellPos) {
        board = boardState;
        cell = cellPos;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.pendingPath.clear();
        board.pendingMoves.clear();
        board.pathGoal = cell;
        board.targetIsLook = true;
        List<Byte> path = board.findPath(board.player.getPosition(), cell, true, true);
        if (path != null)
            board.pendingPath.addAll(path);
        board.hideCellMenu();
    }
}
