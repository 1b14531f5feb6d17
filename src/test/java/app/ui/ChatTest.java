/*
 * Tests the HUD chat against GameWorldTest's fake game server. It covers sending a typed line on
 * the current tab's channel, routing received lines into per-tab lists with a cap, and the private
 * tab's flow of asking for a recipient before any message. The helpers type into the chat field
 * and fire Enter, tap a tab at its centre, and turn the next frame into its op followed by
 * bracketed strings for short assertions.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD's chat as GameScreen builds it; the test plays the game server (GameWorldTest's). */
class ChatTest {
    final GameWorldTest server = new GameWorldTest();

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    GameScreen open() throws Exception {
        // The username is set so that lines echoed into the tabs read "Tester: ...". The chat is
        // opened on the render thread, like every other UI change here.
        GameScreen screen = server.enterLaidOut();
        server.game.settings.setUsername("Tester");
        GameWorldTest.onRenderThread(() -> { screen.hud.openChat(); return null; });
        return screen;
    }

    /** Types the line into the chat field and presses Enter. */
    static void type(GameScreen screen, String line) throws Exception {
        TextField field = GameHudTest.get(screen, "chatField");
        GameWorldTest.onRenderThread(() -> {
            field.setText(line);
            // A keyDown event for Enter, with the stage set on it, is fired straight at the field
            // rather than passed through an input processor.
            InputEvent e = new InputEvent();
            e.setType(InputEvent.Type.keyDown);
            e.setKeyCode(Keys.ENTER);
            e.setStage(screen.stage);
            field.fire(e);
            return null;
        });
    }

    /** Clicks the chat tab of that name. */
    static void tap(GameScreen screen, String tab) throws Exception {
        Actor button = GameHudTest.get(screen, tab);
        // The tap lands at the centre of the tab's own bounds, so its exact place on the HUD does
        // not matter.
        GameWorldTest.tap(screen, button, button.getWidth() / 2f, button.getHeight() / 2f);
    }

    /** The next frame's body as text: the op, then each string as [text]. */
    String frame() throws Exception {
        byte[] body = server.frame();
        StringBuilder s = new StringBuilder(String.valueOf(body[0] & 0xFF));
        // Each string is a one-byte length and then its bytes, so i steps by 1 + length. The &
        // 0xFF reads lengths up to 255 as unsigned. Bytes 151, 5, W o r l d, 2, H i become "151
        // [World] [Hi]".
        for (int i = 1; i < body.length; i += 1 + (body[i] & 0xFF)) s.append(" [").append(new String(body, i + 1, body[i] & 0xFF, StandardCharsets.UTF_8)).append(']');
        return s.toString();
    }

    @Test
    void enterSendsTheLineOnTheTabsChannel() throws Exception {
        GameScreen screen = open();
        type(screen, "Hello [RED]there[#00ff00] all");
        // The colour markup [RED] and [#00ff00] is stripped before sending. The local tab sends op
        // 150 with only the text, while other tabs send 151 with a channel first: "World" for
        // global, "*g" for guild.
        assertEquals("150 [Hello there all]", frame());
        tap(screen, "globalTab");
        type(screen, "Hi");
        assertEquals("151 [World] [Hi]", frame());
        tap(screen, "guildTab");
        type(screen, "Meet");
        assertEquals("151 [*g] [Meet]", frame());
        // The sent lines are echoed into their own tabs under the username; only the local and
        // guild lists are checked here.
        assertEquals(List.of("Tester: Hello there all"), GameHudTest.get(screen, "localChat"));
        assertEquals(List.of("Tester: Meet"), GameHudTest.get(screen, "guildChat"));
    }

    @Test
    void receivedLinesLandInTheirTabsCapped() throws Exception {
        GameScreen screen = open();
        // 171 "World" / "*g" / a name, and 194 (local).
        server.send(171, 5, 'W', 'o', 'r', 'l', 'd', 2, 'M', ':', 171, 2, '*', 'g', 2, 'B', ':', 171, 1, 'Z', 2, 'Z', ':');
        // 26 local lines, "Oa" to "Oz", are one more than the cap. Waiting for "Oz", the last one
        // sent, makes sure every frame has been handled.
        for (int i = 0; i < 26; i++) server.send(194, 2, 'O', 'a' + i);
        GameWorldTest.await(() -> GameHudTest.<List<String>>get(screen, "localChat").contains("Oz"));
        assertEquals(List.of("M:"), GameHudTest.get(screen, "globalChat"));
        assertEquals(List.of("B:"), GameHudTest.get(screen, "guildChat"));
        // A 171 whose channel is neither "World" nor "*g", here "Z", lands in the private tab.
        assertEquals(List.of("Z:"), GameHudTest.get(screen, "privateChat"));
        List<String> local = GameHudTest.get(screen, "localChat");
        // The cap is 25 and the oldest line goes first: 26 lines less "Oa" leaves "Ob" at the top.
        assertEquals(25, local.size());
        assertEquals("Ob", local.get(0));
    }

    @Test
    void thePrivateTabAsksForTheRecipientFirst() throws Exception {
        GameScreen screen = open();
        tap(screen, "privateTab");
        String lang = server.game.settings.getLanguage();
        // The first Enter on the private tab sets the recipient rather than sending, and the title
        // switches from the name prompt to the chat-with label.
        assertEquals(Assets.translate(lang, "id_name") + ":", GameHudTest.text(screen, "chatTitleLabel"));
        type(screen, "Mira");
        assertEquals(Assets.translate(lang, "id_chat_with") + ": Mira", GameHudTest.text(screen, "chatTitleLabel"));
        type(screen, "Caves?");
        // Once a recipient is set, the recipient's name takes the channel slot of op 151.
        assertEquals("151 [Mira] [Caves?]", frame());
    }
}
