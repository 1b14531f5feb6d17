/*
 * Callbacks raised by recipe panel clicks; onSelect gets the recipe's array index.
 */
package dorvabex.game.ui;

public interface PanelListener {
    void onSelect(int index);
    void onBrew();
    void onBack();
    void onFavourite();
    void onClose();
}
