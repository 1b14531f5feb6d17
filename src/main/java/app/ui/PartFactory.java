package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

/** Builds the grid cell at the given index. */
interface PartFactory {
    Actor make(int index);
}
