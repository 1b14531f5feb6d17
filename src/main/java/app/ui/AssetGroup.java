package app.ui;

/** The kinds of downloaded content that Assets loads and reloads. */
public enum AssetGroup {
    GRAPHICS, MAP, LANGUAGE, DICTIONARY, SOUND
}
