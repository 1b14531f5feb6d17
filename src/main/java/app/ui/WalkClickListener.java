/*
 * Menu choice that walks to a cell: replaces the queued path and moves with a new path from the
 * player's position, then closes the menu.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

class WalkClickListener extends ClickListener {
    final CellPos cell;
    final GameScreen board;

    WalkClickListener(GameScreen boardState, CellPos cellPos) {
        board = boardState;
        cell = cellPos;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.pendingPath.clear();
        board.pendingMoves.clear();
        board.targetIsLook = false;
        board.pathGoal = cell;
        // The goal is kept even for a cell that is not walkable; only pendingCell is left null
        // then.
        board.pendingCell = board.isWalkable(cell) ? cell : null;
        List<Byte> path = board.findPath(board.player.getPosition(), cell, true);
        if (path != null)
            board.pendingPath.addAll(path);
        board.hideCellMenu();
    }
}
