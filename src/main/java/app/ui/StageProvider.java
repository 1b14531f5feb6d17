package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

/** A screen whose stage can take popups. */
public interface StageProvider {
    Stage getStage();
}
