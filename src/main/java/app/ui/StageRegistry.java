package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

/** Remembers the stage of the screen built last. */
public class StageRegistry {
    static Stage current;

    static void register(Stage stage) {
        current = stage;
    }
}
