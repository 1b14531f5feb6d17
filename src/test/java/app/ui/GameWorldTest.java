package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.AbsoluteFileHandleResolver;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The world through GameClient and GameScreen as the program joins them; the test plays the game
 * server. The dictionary's symbol 0 (bit 0) starts as value 0, symbols 1 and 2 (bits 1 0 and 1 1)
 * as values 1 and 2. The view is the default 15 x 11.
 */
class GameWorldTest extends FakeServer {
    MainGame game;
    GameClient client;

    /** A dictionary of 1200 values (value i is i, so 0 ends a tile) with a two-level tree. */
    static byte[] dictionary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 1200;
        out.write(n & 0xFF);
        out.write(n >> 8);
        for (int i = 0; i < n; i++) {
            out.write(i >> 8);
            out.write(i & 0xFF);
        }
        // Root (node 0): bit 0 -> leaf 0, bit 1 -> inner node 1; node 1: bit 0 -> leaf 1, bit 1 -> leaf 2.
        short[] tree = new short[2 * n - 2];
        tree[0] = 0;
        tree[1] = -1;
        tree[2] = 1;
        tree[3] = 2;
        for (short s : tree) {
            out.write(s & 0xFF);
            out.write((s >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    /** Connects, answers the client's login (3, 208, 13) with 13 and waits for its 14. */
    GameScreen enter() throws Exception {
        HeadlessGdx.start();
        Assets.dictionary = new ShortTable(dictionary());
        game = OptionsMenusTest.game();
        client = game.getServices().getGameClient();
        client.connect("127.0.0.1", listen());
        accept();
        assertEquals(3, op());
        assertEquals(208, op());
        assertEquals(13, op());
        // Login reply: the value-0 symbol (no tags), aligned; no appearances; nothing after it.
        send(13, 0, 0, 0);
        assertEquals(14, op());
        return onRenderThread(() -> (GameScreen) game.getScreen());
    }

    /** Enters the world and lays the screen out on a 1468 x 918 window. */
    GameScreen enterLaidOut() throws Exception {
        GameScreen screen = enter();
        resize(screen, 1468, 918);
        return screen;
    }

    @AfterEach
    @Override
    void close() throws Exception {
        if (client != null) client.setDisconnectListener(null);
        super.close();
    }

    static void resize(GameScreen screen, int width, int height) throws Exception {
        onRenderThread(() -> {
            screen.resize(width, height);
            // The HUD's part of a frame (the board needs the graphics packs).
            screen.stage.act(0f);
            screen.stage.draw();
            return null;
        });
    }

    /** A tap (touch down, then up) at the point (x, y) of the actor, as the screen's stage gives it. */
    static void tap(GameScreen screen, Actor actor, float x, float y) throws Exception {
        onRenderThread(() -> {
            Vector2 at = actor.localToStageCoordinates(new Vector2(x, y));
            for (InputEvent.Type type : new InputEvent.Type[] { InputEvent.Type.touchDown, InputEvent.Type.touchUp }) {
                InputEvent e = new InputEvent();
                e.setType(type);
                e.setStage(screen.stage);
                e.setStageX(at.x);
                e.setStageY(at.y);
                actor.fire(e);
            }
            return null;
        });
    }

    static <T> T onRenderThread(Callable<T> task) throws Exception {
        BlockingQueue<Object[]> answer = new LinkedBlockingQueue<>();
        Gdx.app.postRunnable(() -> {
            try {
                answer.add(new Object[] { task.call() });
            } catch (Exception e) {
                answer.add(new Object[] { e });
            }
        });
        Object value = answer.poll(5, TimeUnit.SECONDS)[0];
        if (value instanceof Exception) throw (Exception) value;
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }

    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5_000;
        while (!onRenderThread(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /** A full view (100): a 15 x 11 grid, rows outer. Each tile here is the value-0 symbol alone. */
    static int[] emptyView(int first) {
        int[] sub = new int[1 + 21];
        sub[0] = 100;
        sub[1] = first;
        return sub;
    }

    static int[] concat(int[]... parts) {
        return java.util.Arrays.stream(parts).flatMapToInt(java.util.Arrays::stream).toArray();
    }

    List<Integer> tile(GameScreen screen, int x, int y) throws Exception {
        return onRenderThread(() -> screen.tiles.get(new CellPos(x, y, 7)).getAllTileIds());
    }

    @Test
    void aStepMovesThePositionAndShiftsTheView() throws Exception {
        GameScreen screen = enter();
        send(105, 100, 0, 50, 0, 7);
        assertEquals(31, op());
        // A key or the D-pad queues the step; the render loop sends it (no graphics packs: no outfit sprites).
        Assets.outfitLoader = new OutfitLoader(null, "", 64, 64);
        onRenderThread(() -> {
            screen.queueStep((byte) 101);
            screen.playStep(game.settings.getPosition());
            return null;
        });
        assertEquals(101, op());
        // The step right (102) with the column that came into view: its top tile is symbol 1 (bits
        // 1 0, value 1; 0 and 1 swap) then symbol 1 again (now value 0), the other ten are empty;
        // then 176, and no step is left.
        send(102, 0b0101, 0, 176);
        await(() -> !screen.isBusy());
        assertEquals(101, game.settings.getPosX());
        assertEquals(List.of(1), tile(screen, 101 + 7, 45));
        assertTrue(tile(screen, 101 + 7, 46).isEmpty());
    }

    /** At (100, 50) in an empty view, one frame drawn on a 1468 x 918 window. */
    GameScreen enterAt100x50() throws Exception {
        GameScreen screen = enterLaidOut();
        Assets.outfitLoader = new OutfitLoader(null, "", 64, 64);
        Assets.itemLoader = new ItemSpriteLoader(null, "");
        send(concat(new int[] { 105, 100, 0, 50, 0, 7 }, emptyView(0)));
        assertEquals(31, op());
        await(() -> screen.tiles.size() == 15 * 11);
        draw(screen);
        return screen;
    }

    static void draw(GameScreen screen) throws Exception {
        onRenderThread(() -> { screen.render(0.02f); return null; });
    }

    /**
     * A right click on the board's cell (x, 50) as the player gives it, in a window of 1468 x 918: the
     * cell menu's entries by their listener.
     */
    static List<Class<?>> cellMenu(GameScreen screen, int x) throws Exception {
        return onRenderThread(() -> {
            int ts = screen.settings.getTileSize();
            Vector3 p = screen.camera.project(new Vector3((x + 0.5f) * ts, 50.5f * ts, 0f), screen.viewport.getScreenX(),
                    screen.viewport.getScreenY(), screen.viewport.getScreenWidth(), screen.viewport.getScreenHeight());
            Graphics headless = Gdx.graphics;
            Gdx.graphics = new MockGraphics() {
                @Override public int getHeight() { return 918; }
            };
            screen.input.touchDown((int) p.x, 918 - 1 - (int) p.y, 0, Input.Buttons.RIGHT);
            Gdx.graphics = headless;
            List<Class<?>> entries = new java.util.ArrayList<>();
            if (screen.cellMenu != null) for (Actor a : ((Table) screen.cellMenu).getChildren()) entries.add(a.getListeners().first().getClass());
            return entries;
        });
    }

    /** Clicks the open cell menu's entry of that listener. */
    static void pick(GameScreen screen, Class<?> entry) throws Exception {
        for (Actor a : ((Table) screen.cellMenu).getChildren())
            if (a.getListeners().first().getClass() == entry) OutfitShopTest.click((Image) a);
    }

    @Test
    void anObjectFrom110IsOfferedAndTakenFromBeside() throws Exception {
        GameScreen screen = enterAt100x50();
        // 110: item 532 on view cell 83 (column 8, row 5: the cell right of the player), floor 7.
        send(110, 83, 532 & 0xFF, 532 >> 8, 7);
        await(() -> screen.tileObjects.containsKey(new CellPos(101, 50, 7)));
        assertEquals(List.of(WalkClickListener.class, PathStepClickListener.class), cellMenu(screen, 101));
        // Take: the player already stands beside it, so the next frame asks for it (111 with its view index).
        onRenderThread(() -> { pick(screen, PathStepClickListener.class); return null; });
        draw(screen);
        assertArrayEquals(new byte[] { 111, 83 }, frame());
    }

    @Test
    void aNamedObjectFrom170IsLookedAtFromItsCell() throws Exception {
        GameScreen screen = enterAt100x50();
        // 170: view cell 82 (the player's own) holds "Stone slab".
        send(170, 82, 10, 'S', 't', 'o', 'n', 'e', ' ', 's', 'l', 'a', 'b');
        await(() -> screen.tileLooks.containsKey(new CellPos(100, 50, 7)));
        assertTrue(cellMenu(screen, 100).contains(LookClickListener.class));
        onRenderThread(() -> { pick(screen, LookClickListener.class); return null; });
        draw(screen);
        java.lang.reflect.Field risen = FloatingTextRenderer.class.getDeclaredField("entries");
        risen.setAccessible(true);
        assertEquals(1, ((List<?>) risen.get(screen.floatingText)).size());
    }

    /** A base folder whose pack2 holds that 2.xml and a 16 x 8 texture under each name given. */
    static String packs(String xml, String... textures) throws Exception {
        HeadlessGdx.start();
        File pack = new File(Files.createTempDirectory("packs").toFile(), "pack2");
        pack.mkdir();
        Files.writeString(new File(pack, "2.xml").toPath(), xml);
        for (String name : textures) {
            Pixmap pixmap = new Pixmap(16, 8, Pixmap.Format.RGBA8888);
            PixmapIO.writePNG(new FileHandle(new File(pack, name)), pixmap);
            pixmap.dispose();
        }
        return pack.getParent();
    }

    static AssetManager packManager() {
        return new AssetManager(new AbsoluteFileHandleResolver());
    }

    @Test
    void aStaticWithoutFramesKeepsTheRestOfItsPack() throws Exception {
        TileLoader loader = new TileLoader(packManager(), packs("<pack><images><texture file=\"t.png\"><t id=\"1\" s=\"8,8\" p=\"0,0\"/></texture></images>"
                + "<statics packid=\"2\"><x si=\"1\"/><x si=\"2\" up=\"1\"><a><f id=\"1\"/></a></x></statics></pack>", "t.png"));
        loader.loadTileSprites();
        assertTrue(loader.getSprite(514).isBlocking());
        assertNotNull(loader.getSprite(513));
    }

    @Test
    void tileStreamKeepsTheAdaptiveSwapAcrossSubMessages() throws Exception {
        GameScreen screen = enter();
        // 105 at (100, 50); 100 whose first tile is symbol 2 (bits 1 1, value 2; 1 and 2 swap), then 0;
        // then the step right (102): symbol 2 now gives 1 (and swaps back), symbol 2 again gives 2.
        send(concat(new int[] { 105, 100, 0, 50, 0, 7 }, emptyView(0b011), new int[] { 102, 0b00011011, 0 }));
        assertEquals(31, op());
        await(() -> screen.tiles.containsKey(new CellPos(108, 46, 7)));
        assertEquals(List.of(2), tile(screen, 93, 45));
        assertEquals(List.of(1), tile(screen, 108, 45));
        assertEquals(List.of(2), tile(screen, 108, 46));
        // The swaps left 1 and 2 exchanged; the next 100 starts from the dictionary again.
        send(emptyView(0b011));
        await(() -> !screen.tiles.get(new CellPos(94, 45, 7)).getAllTileIds().isEmpty());
        assertEquals(List.of(2), tile(screen, 94, 45));
    }

    @Test
    void aShadowTileStopsTheWalkAsTheBlockedCheckCountsIt() throws Exception {
        GameScreen screen = enter();
        // 105 at (100, 50); 100 whose first tile, (93, 45), is symbol 1 (value 1), the rest empty.
        send(concat(new int[] { 105, 100, 0, 50, 0, 7 }, emptyView(0b0101)));
        assertEquals(31, op());
        await(() -> screen.tiles.size() == 15 * 11);
        // Graphics pack 0 marks its static 1 (tile 1) a shadow.
        Assets.tileLoader = new TileLoader(null, packs("<p><statics packid=\"0\"><x si=\"1\" sh=\"1\"><a/></x></statics></p>"));
        Assets.tileLoader.loadTileSprites();
        CellPos below = new CellPos(93, 46, 7);
        assertTrue(screen.walkability.isBlocked(below, (byte) 100));
        assertFalse(screen.walkability.isWalkable(below, (byte) 100));
    }
}
