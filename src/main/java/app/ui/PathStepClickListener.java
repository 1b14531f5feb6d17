/*
 * Menu choice that arms a walk toward a cell. It drops every queued target, move and path, arms
 * the clicked cell, queues a path to the nearest reachable cell, and closes the menu in every
 * case.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

class PathStepClickListener extends ClickListener {
    final CellPos cell;
    final GameScreen board;

    PathStepClickListener(GameScreen boardState, CellPos cellPos) {
        board = boardState;
        cell = cellPos;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.clearTarget();
        board.pendingPath.clear();
        board.pendingMoves.clear();
        board.targetIsLook = false;
        board.pendingCell = null;
        board.lookGoal = null;
        board.pathArmed = true;
        board.armedCell = cell;

        CellPos startPos = board.player.getPosition();
        // When nearestReachable returns a cell, the path is kept only if replaying it ends on that
        // cell; otherwise arming is undone. A null result leaves the cell armed with nothing
        // queued. A target equal to the start arms the cell with no goal.
        CellPos target = board.nearestReachable(startPos, cell);
        if (target != null) {
            if (!target.equals(startPos)) {
                List<Byte> pathCheck = board.findPath(startPos, target, true, true);
                if (pathCheck == null || !target.equals(board.endOf(startPos, pathCheck))) {
                    board.pathArmed = false;
                    board.armedCell = null;
                    board.hideCellMenu();
                    return;
                }
                board.pathGoal = target;
                board.pendingPath.clear();
                board.pendingPath.addAll(pathCheck);
            } else {
                board.pathGoal = null;
                board.pendingPath.clear();
            }
            board.pathArmed = true;
            board.armedCell = cell;
        }
        board.hideCellMenu();
    }
}
