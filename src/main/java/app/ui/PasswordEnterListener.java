package app.ui;

/** The new character's password field: Enter submits, as on the password screen. */
class PasswordEnterListener extends FieldKeyListener {
    PasswordEnterListener(AddCharacterScreen screen) {
        super(screen.stage, screen::submit);
    }
}
