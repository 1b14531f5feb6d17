/*
 * Shows a highlight behind the menu button while it is pressed and sends a menu footer choice when
 * the press ends as a click. The highlight appears on touchDown, stays visible only while a drag
 * keeps the pointer within the menu button's width and height, and hides on touchUp. Each of these
 * steps does nothing when owner.highlight is null.
 */
package dorvabex.game.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class HighlightListener extends ClickListener {
    final GameHud owner;

    HighlightListener(GameHud owner) {
        this.owner = owner;
    }

    private void showHighlight() {
        if (owner.highlight == null) return;
        owner.highlight.clearActions();
        owner.highlight.getColor().a = 0.85f;
        owner.highlight.setVisible(true);
        // Putting the highlight one z-index below the menu button and then bringing the button to
        // front keeps the button drawn above it.
        owner.highlight.setZIndex(Math.max(0, owner.menuButton.getZIndex() - 1));
        owner.menuButton.toFront();
    }

    private void hideHighlight() {
        if (owner.highlight == null) return;
        owner.highlight.clearActions();
        owner.highlight.setVisible(false);
        // Alpha goes back to 1 after hiding, undoing the 0.85 that was set when it was shown.
        owner.highlight.getColor().a = 1f;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        showHighlight();
        return super.touchDown(event, x, y, pointer, button);
    }

    @Override
    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        hideHighlight();
        super.touchUp(event, x, y, pointer, button);
    }

    @Override
    public void touchDragged(InputEvent event, float x, float y, int pointer) {
        if (owner.highlight == null) return;
        boolean inside = (x >= 0) && (x <= owner.menuButton.getWidth()) && (y >= 0) && (y <= owner.menuButton.getHeight());
        owner.highlight.setVisible(inside);
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        owner.net.sendMenuFooterChoice(0, 14);
    }
}
