/*
 * Handles key presses in the HUD chat field. Enter sends the typed line on the current channel, or
 * in private mode first takes the line as the recipient's name. Ctrl+A selects all the text in the
 * field. It reads and changes state shared on GameHud: chatMode, awaitingWhisperTarget,
 * whisperTarget and chatField. Every Enter path ends by clearing or keeping the field, refreshing
 * the hints and handing keyboard focus back to the field.
 */
package dorvabex.game.ui;

import app.ui.Assets;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

class ChatKeyListener extends InputListener {
    final GameHud hud;
    ChatKeyListener(GameHud hud) { this.hud = hud; }

    @Override
    public boolean keyDown(InputEvent event, int keycode) {
        // Enter is handled fully here and returns true, so the Ctrl check below runs only for
        // other keys.
        if (keycode == Keys.ENTER) {
            String text = hud.chatField.getText().trim();
            // Strip color tags from the message
            String stripped = text.replaceAll("\\[(#[0-9a-fA-F]{6}|[a-zA-Z]+)\\]", "");
            // The text may be empty or contain only tags. In that case nothing is sent; the chat
            // is unfocused and focused again, which resets the input.
            if (stripped.isEmpty()) {
                hud.unfocusChat();
                hud.focusChatInput();
                return true;
            }
            // Private: reading the recipient name
            if (hud.chatMode == ChatChannel.PRIVATE && hud.awaitingWhisperTarget) {
                // Cap the recipient name at 15 characters
                hud.whisperTarget = stripped.length() > 15 ? stripped.substring(0, 15) : stripped;
                // The recipient is now fixed, so the next Enter falls through to the sending
                // switch below.
                hud.awaitingWhisperTarget = false;
                String prefLang = hud.player.getLanguage();
                Assets.setLabelText(hud.chatTitleLabel, Assets.translate(prefLang, "id_chat_with") + ": " + hud.whisperTarget);
                hud.updateChatButton();
                // The title label has changed length, so the HUD is laid out again at the current
                // stage size.
                hud.applyLayout(hud.stage.getWidth(), hud.stage.getHeight());
                hud.chatField.setText("");
                hud.refreshChatHintText();
                hud.refreshChatHint();
                hud.stage.setKeyboardFocus(hud.chatField);
                return true;
            }
            // Private: opened with nobody to receive
            if (hud.chatMode == ChatChannel.PRIVATE
                    && (hud.whisperTarget == null || hud.whisperTarget.trim().isEmpty())) {
                // Private mode has no recipient yet. The typed text is dropped and the mode
                // switches to reading a name, so the next non-empty Enter goes to the branch
                // above.
                hud.awaitingWhisperTarget = true;
                hud.chatField.setText("");
                hud.refreshChatHintText();
                hud.refreshChatHint();
                hud.updateChatButton();
                hud.stage.setKeyboardFocus(hud.chatField);
                return true;
            }
            String sender = hud.player.getUsername();
            // Append to the channel
            switch (hud.chatMode) {
                case GLOBAL:
                    // Each channel adds the line to local history before sending. A send exception
                    // is only logged, so the message stays in the history even if sending fails.
                    hud.addGlobalMessage(sender + ": " + stripped);
                    // The channel goes in sendTextPair's first argument: "World" here, "*g" for guild,
                    // the recipient's name for private.
                    try { hud.net.sendTextPair("World", stripped); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar global", ex); }
                    break;
                case GUILD:
                    hud.addGuildMessage(sender + ": " + stripped);
                    try { hud.net.sendTextPair("*g", stripped); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar guild", ex); }
                    break;
                case LOCAL:
                    hud.addLocalMessage(sender + ": " + stripped);
                    try {
                        // Only the local channel also shows a speech bubble on the player's
                        // avatar. That happens after sendChatLine and is skipped if the send
                        // throws.
                        hud.net.sendChatLine(stripped);
                        // Show the local bubble straight away.
                        hud.avatar.setLabel(sender, stripped, 0);
                    } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar chat local", ex); }
                    break;
                case PRIVATE:
                    hud.addPrivateMessage(sender + ": " + stripped);
                    try { hud.net.sendTextPair(hud.whisperTarget, stripped); } catch (Exception ex) { Gdx.app.error("GameUI", "Falha ao enviar private", ex); }
                    break;
            }
            // Clear the field after sending so the next message starts empty.
            hud.chatField.setText("");
            hud.refreshChatHintText();
            hud.refreshChatHint();
            hud.stage.setKeyboardFocus(hud.chatField);
            return true;
        }
        // Ctrl+A selects all text in the field.
        boolean ctrl = Gdx.input.isKeyPressed(Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Keys.CONTROL_RIGHT);
        if (ctrl && keycode == Keys.A) {
            hud.chatField.selectAll();
            return true; // consume the event
        }
        // Other keys are not consumed, so the field and any other listeners still receive them.
        return false;
    }
}
