package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The outfit shop through GameClient, GameScreen and OutfitShop as the program joins them; the test
 * plays the game server (see GameWorldTest) and sends 184: hair parts {id 1, look 0x200} and {id 2,
 * look 0x201}, one part in each other slot, two hair colours and one in each other channel; the
 * player wears look 0x200 with the first colour of each list.
 */
class OutfitShopTest {
    final GameWorldTest server = new GameWorldTest();

    @AfterEach
    void close() throws Exception {
        server.close();
    }

    /** 184: name, look block (kind, code, 4 part looks, 5 colours of 3 bytes), 4 part lists, 5 colour lists. */
    void sendShop() throws Exception {
        ByteBuffer b = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 184).put((byte) 4).put("Shop".getBytes()).put((byte) 0).putShort((short) 0);
        b.putShort((short) 0x200).putShort((short) 0x300).putShort((short) 0x400).putShort((short) 0x500);
        for (int c = 0; c < 5; c++) b.put((byte) 0x10).put((byte) 0x20).put((byte) (0x30 + c));
        int[][] parts = { { 1, 0x200, 2, 0x201 }, { 3, 0x300 }, { 4, 0x400 }, { 5, 0x500 } };
        for (int[] p : parts) {
            b.put((byte) (p.length / 2));
            for (int i = 0; i < p.length; i += 2) b.putShort((short) p[i]).put((byte) 10).putShort((short) p[i + 1]);
        }
        for (int c = 0; c < 5; c++) {
            b.put((byte) (c == 0 ? 2 : 1));
            // A list colour: the bytes 0xFF, red, green, blue.
            b.putShort((short) (11 + 10 * c)).put((byte) 0xFF).put((byte) 0x10).put((byte) 0x20).put((byte) (0x30 + c));
            if (c == 0) b.putShort((short) 12).put((byte) 0xFF).put((byte) 0x60).put((byte) 0x50).put((byte) 0x40);
        }
        server.out.write(new byte[] { (byte) b.position(), 0 });
        server.out.write(b.array(), 0, b.position());
    }

    /** The actors under the shop with a listener of the given type, in stage order. */
    static List<Actor> withListener(Actor a, Class<?> type, List<Actor> found) {
        for (EventListener l : a.getListeners()) if (type.isInstance(l)) found.add(a);
        if (a instanceof Group) for (Actor c : ((Group) a).getChildren()) withListener(c, type, found);
        return found;
    }

    static void click(Actor a) {
        for (EventListener l : a.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(null, 0, 0);
    }

    GameScreen open() throws Exception {
        GameScreen screen = server.enter();
        sendShop();
        GameWorldTest.await(() -> screen.outfitShop != null);
        return screen;
    }

    @Test
    void a184OpensTheShopOnTheHairParts() throws Exception {
        GameScreen screen = open();
        // The Hair tab's grid: one cell per hair part (the footer button has the same listener).
        List<Actor> cells = GameWorldTest.onRenderThread(() -> withListener(screen.getStage().getRoot(), RunClickListener.class, new ArrayList<>()));
        assertEquals(2 + 1, cells.size());
    }

    @Test
    void saveSendsTheNinePickedIdsThen161() throws Exception {
        GameScreen screen = open();
        GameWorldTest.onRenderThread(() -> {
            // The second hair part, then its colour grid's second colour.
            click(withListener(screen.getStage().getRoot(), RunClickListener.class, new ArrayList<>()).get(2));
            click(withListener(screen.getStage().getRoot(), RunClickListener.class, new ArrayList<>()).get(2));
            click(withListener(screen.getStage().getRoot(), RunAndUncheckClickListener.class, new ArrayList<>()).get(0));
            return null;
        });
        ByteBuffer save = ByteBuffer.wrap(server.frame()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(170, save.get() & 0xFF);
        short[] ids = new short[9];
        save.asShortBuffer().get(ids);
        assertArrayEquals(new short[] { 2, 3, 4, 5, 12, 21, 31, 41, 51 }, ids);
        assertArrayEquals(new byte[] { (byte) 161 }, server.frame());
    }
}
