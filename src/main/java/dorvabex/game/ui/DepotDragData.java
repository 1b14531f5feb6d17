package dorvabex.game.ui;

/** Drag payload: the slot a drag began in, and whether that slot is in the depot. */
class DepotDragData {
    final boolean fromDepot;
    final int slot;

    DepotDragData(boolean fromDepot, int slot) {
        this.fromDepot = fromDepot;
        this.slot = slot;
    }
}
