package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** One vocation card: class and subclass sent to the server, its icon and its description key. */
class ChoiceRecord {
    final int vocationClass;
    final int vocationSubclass;
    final TextureRegion icon;
    final String descriptionKey;

    ChoiceRecord(int vocationClass, int vocationSubclass, TextureRegion icon, String descriptionKey) {
        this.vocationClass = vocationClass;
        this.vocationSubclass = vocationSubclass;
        this.icon = icon;
        this.descriptionKey = descriptionKey;
    }
}
