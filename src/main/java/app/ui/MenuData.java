/*
 * Collects one menu's fields as they arrive. The lists are final and start empty, so they are
 * filled in place.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

/** A server menu as sub-messages 70 to 74 build it up. */
class MenuData {
    long id;
    String title;
    MenuHeader header;
    String footerTop;
    String footerMiddle;
    String footerBottom;
    String message;
    /**
     * As a boxed Integer, closeSlot stays null until it is assigned.
     */
    Integer closeSlot;
    final List<LeftChoice> leftChoices = new ArrayList<>();
    final List<RightChoice> rightChoices = new ArrayList<>();
    final List<MenuItem> items = new ArrayList<>();
    final List<MenuOption> entries = new ArrayList<>();
}
