package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import dorvabex.game.dialog.CellStyle;

import java.util.List;

/**
 * What the outfit shop shows and has picked: visual parts and colours for the preview, and the
 * server ids the save button sends.
 */
class ShopState {
    final Settings settings;
    final int flags;
    final int lookType;
    final List<int[]> outfitParts;
    final List<int[]> colorParts;
    int activeTab;
    Table contentTable;
    Image previewImage;
    int hairPart, skinPart, bodyPart, miscPart;
    int hairColor, skinColor, bodyColor1, bodyColor2, miscColor;
    int hairId, skinId, bodyId, miscId;
    int hairColorId, skinColorId, bodyColor1Id, bodyColor2Id, miscColorId;

    ShopState(Settings settings, int flags, int lookType,
              int hairPart, int skinPart, int bodyPart, int miscPart,
              int hairColor, int skinColor, int bodyColor1, int bodyColor2, int miscColor,
              List<int[]> outfitParts, List<int[]> colorParts) {
        this.settings = settings;
        this.flags = flags;
        this.lookType = lookType;
        this.hairPart = hairPart;
        this.skinPart = skinPart;
        this.bodyPart = bodyPart;
        this.miscPart = miscPart;
        this.hairColor = hairColor;
        this.skinColor = skinColor;
        this.bodyColor1 = bodyColor1;
        this.bodyColor2 = bodyColor2;
        this.miscColor = miscColor;
        this.outfitParts = outfitParts;
        this.colorParts = colorParts;
    }

    /** The received look code goes in CellStyle.code and the flags byte in its first value. */
    CellStyle cellStyle() {
        return new CellStyle(flags, lookType, hairPart, skinPart, bodyPart, miscPart,
                hairColor, skinColor, bodyColor1, bodyColor2, miscColor);
    }
}
