package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessNet;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import dorvabex.game.dialog.DialogSpec;
import dorvabex.game.dialog.DialogUtils;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Server menus, the NPC talk, toasts and links through GameClient, GameScreen and the dialogs as the
 * program joins them; the test plays the game server (see GameWorldTest).
 */
class DialogsTest {
    final GameWorldTest server = new GameWorldTest();
    final ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    ByteBuffer str(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return b.put((byte) t.length).put(t);
    }

    /** Sends what was put into b as one frame. */
    void send() throws Exception {
        server.out.write(new byte[] { (byte) b.position(), (byte) (b.position() >> 8) });
        server.out.write(b.array(), 0, b.position());
        b.clear();
    }

    /** The rows and options of the open menu that take clicks, in stage order. */
    static List<Actor> rows(GameScreen screen) throws Exception {
        return OutfitShopTest.withListener(screen.getStage().getRoot(), Class.forName("dorvabex.game.dialog.DragAwareClickListener"), new ArrayList<>());
    }

    @Test
    void aMenuFrom70To74AndAnOptionPickedForAnItem() throws Exception {
        GameScreen screen = server.enterLaidOut();
        // 70 menu 2001; 71 a highlighted line; 73 column heads and two unstyled items (101, 102);
        // 74 "Buy one" (1) and "Buy five" (5) offered for the items, "Sell" (9) a plain option, and
        // the close slot (8, key '-').
        b.put((byte) 70).putShort((short) 2001).putShort((short) 0);
        str("");
        str("Wares").put((byte) 0).put((byte) 71);
        str("Pick a good").put((byte) 1).put((byte) 73);
        str("Goods");
        str("Price");
        str("Stock");
        str("").putShort((short) 0).put((byte) 0).putShort((short) 2);
        b.putInt(101).put((byte) 0).putShort((short) 0);
        str("Flower");
        str("5 gold");
        str("12").put((byte) 0);
        b.putInt(102).put((byte) 0).putShort((short) 0);
        str("Slab");
        str("20 gold");
        str("3").put((byte) 0);
        b.put((byte) 74).putShort((short) 4);
        b.putInt(1);
        str("Buy one").put((byte) '1').put((byte) 8);
        b.putInt(5);
        str("Buy five").put((byte) '2').put((byte) 8);
        b.putInt(9);
        str("Sell").put((byte) '3').put((byte) 0);
        b.putInt(8);
        str("Back").put((byte) '-').put((byte) 0);
        send();
        GameWorldTest.await(DialogUtils::isOpen);
        // Two item rows and the plain option's row; a click on the second item lists both options.
        assertEquals(3, GameWorldTest.onRenderThread(() -> rows(screen).size()));
        GameWorldTest.onRenderThread(() -> {
            OutfitShopTest.click(rows(screen).get(1));
            OutfitShopTest.click(rows(screen).get(3));
            return null;
        });
        // 71: menu 2001, 0, 0, the option's slot 5, 0, 0, then the item 102.
        assertArrayEquals(new byte[] { 71, (byte) 0xD1, 0x07, 0, 0, 0, 5, 0, 0, 0, 102, 0, 0, 0 }, server.frame());
    }

    @Test
    void anNpcAnswerGoesBackAs154() throws Exception {
        GameScreen screen = server.enterLaidOut();
        b.put((byte) 174);
        str("Elder").put((byte) 1);
        str("Welcome.").put((byte) 172).put((byte) 2);
        str("Who are you?");
        str("Any work?");
        send();
        GameWorldTest.await(() -> !OptionsMenusTest.find(screen.getStage(), com.badlogic.gdx.scenes.scene2d.ui.TextButton.class).isEmpty());
        GameWorldTest.onRenderThread(() -> {
            OutfitShopTest.click(OptionsMenusTest.button(screen.getStage(), "Any work?"));
            return null;
        });
        assertArrayEquals(new byte[] { (byte) 154, 2 }, server.frame());
        // The next page updates the window; the answer picked there shows in the local chat as the player's own line.
        b.put((byte) 174);
        str("Elder").put((byte) 0).put((byte) 172).put((byte) 1);
        str("Gladly.");
        send();
        GameWorldTest.await(() -> OptionsMenusTest.find(screen.getStage(), com.badlogic.gdx.scenes.scene2d.ui.TextButton.class).stream()
                .anyMatch(t -> t.getText().toString().equals("Gladly.")));
        GameWorldTest.onRenderThread(() -> {
            OutfitShopTest.click(OptionsMenusTest.button(screen.getStage(), "Gladly."));
            return null;
        });
        assertArrayEquals(new byte[] { (byte) 154, 1 }, server.frame());
        GameWorldTest.await(() -> GameHudTest.<List<String>>get(screen, "localChat").contains(screen.settings.getUsername() + ": Gladly."));
    }

    @Test
    void a182ShowsAToastThatHidesByItself() throws Exception {
        GameScreen screen = server.enterLaidOut();
        Assets.itemLoader = new ItemSpriteLoader(null, "");
        // Item image 513 (none loaded here); the name starts with 0x06: a discovery.
        b.put((byte) 182).put((byte) 2).putShort((short) 513);
        str("\u0006Flower");
        str("x1");
        str("Picked.");
        send();
        GameWorldTest.await(() -> ToastNotifier.currentToast != null);
        List<String> texts = GameWorldTest.onRenderThread(() -> {
            List<Label> labels = new ArrayList<>();
            OptionsMenusTest.collect(ToastNotifier.currentToast, Label.class, labels);
            List<String> t = new ArrayList<>();
            for (Label l : labels) t.add(l.getText().toString());
            return t;
        });
        assertEquals(List.of("New item discovered!", "Flower", "x1", "Picked."), texts);
        // Not modal: it takes no touches (201's does, with its [ Close ]), and it goes after its time.
        assertFalse(GameWorldTest.onRenderThread(() -> ToastNotifier.currentToast.isTouchable()));
        GameWorldTest.onRenderThread(() -> {
            for (int i = 0; i < 50; i++) screen.getStage().act(0.1f);
            return null;
        });
        assertNull(ToastNotifier.currentToast);
    }

    @Test
    void a201ModalToastIsSizedWithItsCloseRow() throws Exception {
        server.enterLaidOut();
        Assets.itemLoader = new ItemSpriteLoader(null, "");
        b.put((byte) 201).put((byte) 2).putShort((short) 513);
        str("Quest");
        str("");
        str("Bring three flowers.");
        send();
        GameWorldTest.await(() -> ToastNotifier.currentToast != null);
        Table tab = (Table) ToastNotifier.currentToast;
        assertTrue(GameWorldTest.onRenderThread(() -> tab.getHeight() >= tab.getPrefHeight()));
        // A click closes it.
        GameWorldTest.onRenderThread(() -> {
            OutfitShopTest.click(tab);
            return null;
        });
        assertNull(ToastNotifier.currentToast);
    }

    @Test
    void aDialogTheCloseCallbackOpensStaysOpen() throws Exception {
        GameScreen screen = server.enterLaidOut();
        assertTrue(GameWorldTest.onRenderThread(() -> {
            DialogUtils.open(screen.getStage(), DialogUtils.createBuilder(screen.settings).setTitle("First").build());
            DialogSpec next = DialogUtils.createBuilder(screen.settings).setTitle("Next").build();
            DialogUtils.close(() -> DialogUtils.open(screen.getStage(), next));
            for (int i = 0; i < 10; i++) screen.getStage().act(0.1f);
            boolean open = DialogUtils.isOpen();
            DialogUtils.dismiss();
            return open;
        }));
    }

    @Test
    void aRefusedLinkIsNotOpened() throws Exception {
        server.enterLaidOut();
        List<String> opened = new ArrayList<>();
        Gdx.net = new HeadlessNet(new HeadlessApplicationConfiguration()) {
            @Override
            public boolean openURI(String uri) {
                opened.add(uri);
                return true;
            }
        };
        // 68 with a link UiUtils.normalizeUrl refuses, then 67 with one it lets through.
        b.put((byte) 68);
        str("Map");
        str("ftp://old.example/map.png").put((byte) 67);
        str("Chronicle");
        str(" https://meadow.example/chronicle");
        send();
        GameWorldTest.await(() -> !opened.isEmpty());
        assertEquals(List.of("https://meadow.example/chronicle"), opened);
    }
}
