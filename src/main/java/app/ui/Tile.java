package app.ui;

/** A usable thing lying on a board cell, known by its item name. */
class Tile {
    private final String name;

    Tile(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }
}
