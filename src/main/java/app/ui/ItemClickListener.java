/*
 * Closes the cell menu at once and asks the HUD, through postRunnable on a later frame, to use the
 * item named by the clicked tile.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ItemClickListener extends ClickListener {
    final Tile item;
    final GameScreen board;

    ItemClickListener(GameScreen boardState, Tile tile) {
        board = boardState;
        item = tile;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.hideCellMenu();
        Gdx.app.postRunnable(() -> board.hud.useItem(item.getName()));
    }
}
