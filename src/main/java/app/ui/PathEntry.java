package app.ui;

/** A walk target and the step tick at which it was queued. */
class PathEntry {
    final CellPos cell;
    final int tick;

    PathEntry(CellPos cell, int tick) {
        this.cell = cell;
        this.tick = tick;
    }
}
