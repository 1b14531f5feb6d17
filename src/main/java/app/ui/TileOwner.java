package app.ui;

/** The owner of a tile entry; no owner is recorded yet. */
public class TileOwner {
}
