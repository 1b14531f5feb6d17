package dorvabex.game.lwjgl3;

import java.awt.GraphicsEnvironment;
import javax.swing.JOptionPane;

/** Shows a message in a desktop message box, or logs it where no display can show one. */
class MessageBox {

    static void show(String title, String message) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
            return;
        }
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
