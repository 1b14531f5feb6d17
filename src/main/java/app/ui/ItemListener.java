package app.ui;

/** Receives inventory updates from the game server (sub-messages 161 and 162). */
public interface ItemListener {
    void onInventoryChanged(int id, int slot, int locked, int count);
    void onItemSlotChanged(int a, int b, int value);
}
