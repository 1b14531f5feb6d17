package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

/** Builds the grid cell at the given index. */
interface CellFactory {
    Actor make(int index);
}
