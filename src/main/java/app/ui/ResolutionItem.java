package app.ui;

import java.util.List;

/** Options entry that opens the resolution list. */
public class ResolutionItem extends ActionItem {

    public ResolutionItem(MainGame app, List<ResolutionOption> options) {
        super("Resolution", () -> app.setScreen(OptionsMenus.createResolutionScreen(app, options)));
    }
}
