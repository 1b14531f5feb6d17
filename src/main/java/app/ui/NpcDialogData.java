package app.ui;

import java.util.ArrayList;
import java.util.List;

/** Title, lines and answer options of an NPC conversation. */
class NpcDialogData {
    String title;
    final List<String> lines = new ArrayList<>();
    final List<String> options = new ArrayList<>();
}
