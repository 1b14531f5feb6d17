package dorvabex.game.lwjgl3;

import app.ui.MessageListener;

class MessageForwarder implements MessageListener {

    @Override
    public void onMessage(String title, String message) {
        // Each console message goes to MessageBox with its title and text unchanged.
        MessageBox.show(title, message);
    }
}
