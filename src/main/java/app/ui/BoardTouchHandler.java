/*
 * Turns pointer events on the board into cell menus, tile activations, walks and drags, and writes
 * the results into shared fields of the GameScreen. A touch must first get past the busy check,
 * the stage bounds, other stage actors and any open cell menu. After that, the right button opens
 * a menu, the left button only records a press, and any other button acts at once. touchDragged
 * turns a left press into a drag once it moves far enough, and touchUp either finishes that drag
 * or treats the press as a tap. The pressed, dragging, dragStart and dragPointer fields carry that
 * state between the three calls.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.List;

class BoardTouchHandler extends InputAdapter {
    final GameScreen board;
    final Settings settings;

    BoardTouchHandler(GameScreen boardState, Settings settings) {
        board = boardState;
        this.settings = settings;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // While busy, every touch is consumed, so nothing reaches the stage and no press starts.
        if (board.isBusy()) return true;

        // The HUD is told of the touch before any check, including touches that land outside the
        // stage.
        board.hud.onBoardTouched();

        board.tmpVector2.set(screenX, screenY);
        // The shared tmpVector2 is converted in place, so stagePos is that same object and must be
        // read before anything reuses it.
        Vector2 stagePos = board.stage.screenToStageCoordinates(board.tmpVector2);

        // A touch outside the stage only closes an open cell menu and is consumed.
        if (stagePos.x < 0 || stagePos.y < 0
                || stagePos.x >= board.stage.getWidth()
                || stagePos.y >= board.stage.getHeight()) {
            if (board.cellMenu != null)
                board.hideCellMenu();
            return true;
        }

        Actor hit = board.stage.hit(stagePos.x, stagePos.y, true);
        // Any actor other than the cell menu gets the event, so this handler backs off.
        if (hit != null && hit != board.cellMenu)
            return false;

        // While a cell menu is open, a tap outside it only closes it. A tap inside it is passed on to
        // the menu's own actors.
        if (board.cellMenu != null) {
            // Converts stage coordinates into the menu's local space by subtracting its position,
            // because hit takes local coordinates.
            float localX = stagePos.x - board.cellMenu.getX();
            float localY = stagePos.y - board.cellMenu.getY();
            Actor menuHit = board.cellMenu.hit(localX, localY, true);
            if (menuHit == null) {
                board.hideCellMenu();
                return true;
            }
            return false;
        }

        if (button == Input.Buttons.RIGHT) {
            board.tmpVector3.set(screenX, screenY, 0f);
            board.camera.unproject(board.tmpVector3,
                    board.viewport.getScreenX(), board.viewport.getScreenY(),
                    board.viewport.getScreenWidth(), board.viewport.getScreenHeight());
            // Floor rather than a cast keeps negative world coordinates in the right tile. With
            // tile size 32, x = -5 gives floor(-0.16) = -1, where a cast would give 0.
            int tx = (int) Math.floor(board.tmpVector3.x / settings.getTileSize());
            int ty = (int) Math.floor(board.tmpVector3.y / settings.getTileSize());
            CellPos cellPos = new CellPos(tx, ty, settings.getPosZ());

            CellPos startPos = settings.getPosition();
            boolean reachable = false;
            // A path counts only if replaying its steps from the start lands exactly on the
            // clicked cell. A null path, or one that ends elsewhere, leaves reachable false.
            List<Byte> pathCheck = board.findPath(startPos, cellPos, true);
            if (pathCheck != null) {
                CellPos pos = startPos;
                for (Byte step : pathCheck) {
                    pos = board.step(pos, step);
                }
                reachable = pos.equals(cellPos);
            }
            boolean hasLook = board.tileLooks.containsKey(cellPos);
            boolean hasObject = board.tileObjects.containsKey(cellPos);
            // No menu opens for a cell that is unreachable and has neither a look nor an object,
            // but the click is still consumed.
            if (reachable || hasLook || hasObject) {
                float tileSize = settings.getTileSize();
                // This is the centre of the tile in world units. After projecting it to screen
                // space, y is flipped, because screenToStageCoordinates measures y from the top.
                Vector3 screenPos = new Vector3(tx * tileSize + tileSize / 2f, ty * tileSize + tileSize / 2f, 0);
                board.camera.project(screenPos,
                        board.viewport.getScreenX(), board.viewport.getScreenY(),
                        board.viewport.getScreenWidth(), board.viewport.getScreenHeight());
                float stageY = Gdx.graphics.getHeight() - screenPos.y;
                Vector2 stageVec = board.stage.screenToStageCoordinates(new Vector2(screenPos.x, stageY));
                board.openCellMenu(cellPos, stageVec.x, stageVec.y, reachable, hasLook, hasObject);
            }
            return true;
        }

        if (button == Input.Buttons.LEFT) {
            // A left press does nothing yet; touchDragged and touchUp read these fields to decide
            // between a drag and a tap.
            board.pressed = true;
            board.dragging = false;
            board.dragStartX = screenX;
            board.dragStartY = screenY;
            board.dragPointer = pointer;
            return true;
        }

        // Buttons other than left and right act on touchDown directly, with the same cell lookup
        // that touchUp uses.
        board.tmpVector3.set(screenX, screenY, 0);
        board.camera.unproject(board.tmpVector3,
                board.viewport.getScreenX(), board.viewport.getScreenY(),
                board.viewport.getScreenWidth(), board.viewport.getScreenHeight());

        int tx = (int) Math.floor(board.tmpVector3.x / settings.getTileSize());
        int ty = (int) Math.floor(board.tmpVector3.y / settings.getTileSize());
        CellPos cell = new CellPos(tx, ty, settings.getPosZ());

        Tile clicked = board.tileAt(cell);
        if (button == Input.Buttons.LEFT && clicked != null) {
            board.activateTile(clicked);
            return true;
        }

        // The old target and path are cleared before the new goal is set. For a cell that is not
        // walkable, pendingCell stays null, but the goal and a pending move entry are still
        // recorded.
        board.clearTarget();
        board.cleanupPath();
        board.pathGoal = cell;
        board.targetIsLook = board.tileLooks.containsKey(cell);
        board.pendingCell = board.isWalkable(cell) ? cell : null;
        board.pendingMoves.add(new PathEntry(cell, board.pathStartTick));

        CellPos startPos = settings.getPosition();
        // Any path found is appended to pendingPath; a null result adds nothing.
        List<Byte> path = board.findPath(startPos, cell, true, true, true);
        if (path != null) {
            board.pendingPath.addAll(path);
        }

        return true;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Only drags that follow a left press recorded in touchDown are handled; all others pass
        // on.
        if (!board.pressed)
            return false;
        // While busy, the move is consumed and the drag state is left unchanged.
        if (board.isBusy())
            return true;

        // Movement below this distance still counts as a tap, not a drag
        float threshold = Math.max(12f, settings.getTileSize() * 0.35f);
        // Distances are measured from the press point, not from the last move. With tile size 20
        // the threshold is max(12, 7) = 12 pixels; with tile size 64 it is 22.4.
        int dx = screenX - board.dragStartX;
        int dy = screenY - board.dragStartY;

        if (!board.dragging) {
            // Reaching the threshold on either axis starts the drag. Its direction comes from the
            // whole offset since the press.
            if (Math.abs(dx) < threshold && Math.abs(dy) < threshold)
                return true;

            board.dragging = true;
            byte dir = board.directionFor(dx, dy);
            board.startDrag(pointer, dir);
            return true;
        }

        // Once dragging, each move only updates the direction; startDrag is not called again.
        board.dragDirection = board.directionFor(dx, dy);
        return true;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        if (!board.pressed)
            return false;
        // A release from any pointer other than the one that pressed is ignored, and the press
        // stays active.
        if (pointer != board.dragPointer)
            return false;

        // pressed is cleared before the busy check, so a release while busy still ends the press
        // and later drags are ignored.
        board.pressed = false;

        if (board.dragging) {
            board.dragging = false;
            // A drag ends here and does not also count as a tap.
            board.finishDrag(pointer);
            return true;
        }

        if (board.isBusy())
            return true;

        board.tmpVector3.set(screenX, screenY, 0);
        board.camera.unproject(board.tmpVector3,
                board.viewport.getScreenX(), board.viewport.getScreenY(),
                board.viewport.getScreenWidth(), board.viewport.getScreenHeight());

        int tx = (int) Math.floor(board.tmpVector3.x / settings.getTileSize());
        int ty = (int) Math.floor(board.tmpVector3.y / settings.getTileSize());
        CellPos cell = new CellPos(tx, ty, settings.getPosZ());

        Tile clicked = board.tileAt(cell);
        // A tap on a tile activates that tile instead of starting a walk.
        if (clicked != null) {
            board.activateTile(clicked);
            return true;
        }

        // Same walk setup that touchDown uses for other buttons.
        board.clearTarget();
        board.cleanupPath();
        board.pathGoal = cell;
        board.targetIsLook = board.tileLooks.containsKey(cell);
        board.pendingCell = board.isWalkable(cell) ? cell : null;
        board.pendingMoves.add(new PathEntry(cell, board.pathStartTick));

        CellPos startPos = settings.getPosition();
        List<Byte> path = board.findPath(startPos, cell, true, clicked == null, true);
        if (path != null)
            board.pendingPath.addAll(path);

        return true;
    }
}
