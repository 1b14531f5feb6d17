package app.ui;

/** The add-account prompt's backdrop tap, as BackdropTapListener. */
class BackdropListener extends BackdropTapListener {

    BackdropListener(AddCharacterScreen screen) {
        super(screen.stage);
    }
}
