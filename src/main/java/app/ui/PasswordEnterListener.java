package app.ui;

/** The new character's password field: Enter submits, as on the password screen. */
class PasswordEnterListener extends FieldKeyListener {
    PasswordEnterListener(CharacterCreateScreen2 screen) {
        super(screen.stage, screen::submit);
    }
}
