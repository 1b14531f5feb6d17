package app.ui;

/** A map cell: x, y and floor z. Used as a map key across the board, the map and the HUD. */
public record CellPos(int x, int y, int z) {
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
}
