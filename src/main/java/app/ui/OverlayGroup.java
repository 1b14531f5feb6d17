package app.ui;

import com.badlogic.gdx.scenes.scene2d.Group;

/** The group that holds the notice popups above the rest of the stage. */
class OverlayGroup extends Group {
}
