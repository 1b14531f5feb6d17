package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The in-game screen: the HUD stage over the world board. It receives the world messages and holds
 * the board state the board input and cell-menu listeners work on.
 */
public class GameScreen extends ScreenAdapter implements StageProvider, MapListener, ActionListener, MapCallback,
        ItemListener, DisconnectListener {
    final MainGame game;
    final GameClient client;
    final Settings settings;
    /** The own position as the server last set it. */
    final Settings player;
    final Stage stage;
    final GameHud hud;
    final OrthographicCamera camera = new OrthographicCamera();
    final Viewport viewport = new ScreenViewport(camera);
    final ActorRenderer avatar;
    final InputMultiplexer input;
    final SpriteBatch batch = new SpriteBatch();
    float stateTime;
    /** Set by the back key: the disconnect that follows is the logout, not a lost connection. */
    boolean loggingOut;

    final Map<CellPos, TileIds> tiles = new HashMap<>();
    final WalkabilityChecker walkability = new WalkabilityChecker(tiles);
    final Map<CellPos, Integer> mapCells = new HashMap<>();
    final Map<Integer, UnitActor> creatures = new HashMap<>();
    final Map<CellPos, Integer> tileObjects = new HashMap<>();
    final Map<CellPos, String> tileLooks = new HashMap<>();
    final Map<CellPos, Tile> tileItems = new HashMap<>();

    // Board input state. rightHeld means a press is in progress, leftHeld that it became a drag.
    final Vector2 tmpVector2 = new Vector2();
    final Vector3 tmpVector3 = new Vector3();
    Actor bubbleGroup;
    boolean rightHeld, leftHeld;
    int dragStartX, dragStartY, dragPointer;
    byte dragDirection;

    // Walk and target state.
    CellPos pathGoal, pendingCell, lookGoal, armedCell;
    boolean targetIsLook, pathArmed;
    final List<PathEntry> pendingMoves = new ArrayList<>();
    final List<Byte> pendingPath = new ArrayList<>();
    int pathStartTick;
    CellPos targetPos;
    String targetName;

    // Environment, for the light pass.
    boolean effectsEnabled = true, bloodMoon;
    int smogDensity, smogStyle, weather;
    CellPos lightCenter;

    OutfitShop outfitShop;

    public GameScreen(MainGame game, GameClient client, Settings settings) {
        this.game = game;
        this.client = client;
        this.settings = settings;
        this.player = settings;
        camera.setToOrtho(true);
        stage = new Stage(UiUtils.createViewport());
        avatar = new ActorRenderer(settings);
        // Outfit 513 (pack 2) until the server sends the avatar's look (160).
        avatar.layerBId = 513;
        // The camera centres the player's tile; the avatar is anchored at its top-left corner.
        avatar.setOffsetX(0.5f);
        avatar.setOffsetY(0.5f);
        hud = new GameHud(stage, game, client, settings, mapCells, creatures, avatar);
        // The stage comes first, so HUD touches never reach the board handler.
        input = new InputMultiplexer(stage, new BoardTouchHandler(this, settings));
        client.setMapListener(this);
        client.setPlayerListener(this);
        client.setSkillListener(this);
        client.setItemListener(this);
        client.setDisconnectListener(this);
        hud.setTileSelector(this::queueStep);
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if (keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false;
                logout();
                return true;
            }
        });
    }

    @Override public Stage getStage() { return stage; }

    public GameHud getHud() { return hud; }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(input);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        SoundManager.fadeMusic(delta);
        for (KeyAction a : KeyAction.values()) if (KeyBindings.isJustPressed(a)) queueStep((byte) (100 + a.ordinal()));
        if (dragDirection != 0 && pendingPath.isEmpty()) pendingPath.add(dragDirection);
        // The first step of a walk; the server's 176 after each step asks for the next one.
        if (!isBusy() && !pendingPath.isEmpty()) playStep(player.getPosition());
        int ts = settings.getTileSize();
        camera.position.set((settings.getPosX() + 0.5f) * ts, (settings.getPosY() + 0.5f) * ts, 0f);
        camera.update();
        viewport.apply();
        stateTime += delta;
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        drawTiles(ts);
        avatar.render(batch, camera, delta);
        avatar.renderLabel(batch, settings);
        batch.end();
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        viewport.update(width, height);
        stage.getViewport().update(width, height, true);
        hud.resize(width, height);
    }

    /** The view around the player, row by row, each cell's tiles bottom-up (y down, sprites flipped). */
    private void drawTiles(int ts) {
        int cols = settings.getHeaderHeight(), rows = settings.getFooterHeight();
        int left = settings.getPosX() - cols / 2, top = settings.getPosY() - rows / 2;
        for (int y = top; y < top + rows; y++) {
            for (int x = left; x < left + cols; x++) {
                TileIds cell = tiles.get(new CellPos(x, y, settings.getPosZ()));
                if (cell == null) continue;
                for (int id : cell.getAllTileIds()) {
                    TileSprite sprite = Assets.tileLoader.getSprite(id);
                    if (sprite == null) continue;
                    TextureRegion r = sprite.regionAt(stateTime);
                    Vector2 o = sprite.positionAt(stateTime);
                    batch.draw(r, x * ts + o.x, y * ts + o.y + r.getRegionHeight(), r.getRegionWidth(), -r.getRegionHeight());
                }
            }
        }
    }

    /** Leaving the screen, the window closing among them, ends the session. */
    @Override
    public void hide() {
        client.disconnectWithMessage(null);
    }

    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    /** Back or Escape: the server ends the session and the disconnect leads to the main menu. */
    void logout() {
        Assets.setAudioSetting(3);
        loggingOut = true;
        try {
            client.sendLogout();
        } catch (IOException e) {
            onDisconnected();
        }
    }

    /** Network thread. */
    @Override
    public void onDisconnected() {
        Gdx.app.postRunnable(() -> {
            game.setScreen(new AccountListScreen(game));
            if (!loggingOut)
                PopupMessage.show(StageRegistry.current, Assets.translate(settings.getLanguage(), "id_connection_to_game_server_lost"));
            dispose();
        });
    }

    // === Server-driven screen state ===

    /** The NPC chat is the modal toast an NPC line opens (GameClient.showNpcDialog). */
    public boolean hasOpenMenu() {
        return ToastNotifier.currentToast != null && ToastNotifier.currentToast.isTouchable();
    }

    public void closeNpcChat() {
        if (!hasOpenMenu()) return;
        ToastNotifier.currentToast.remove();
        ToastNotifier.currentToast = null;
    }

    public void dismissNpcChat() {
        closeNpcChat();
    }

    public void showOutfitShop(OutfitShop shop) {
        if (outfitShop != null && outfitShop != shop) outfitShop.close();
        outfitShop = shop;
    }

    public void setEffectsEnabled(boolean on) { effectsEnabled = on; }

    public void setSmog(int density, int style) {
        smogDensity = density;
        smogStyle = style;
    }

    public void setWeather(int type) { weather = type; }

    public void setBloodMoon(boolean on) { bloodMoon = on; }

    public void setPlayerPosition(int x, int y, int z) { lightCenter = new CellPos(x, y, z); }

    public void setTargetName(CellPos pos, String name) {
        targetPos = pos;
        targetName = name;
    }

    public void clearTargetName() {
        targetPos = null;
        targetName = null;
        updateHighlights();
    }

    public void updateTargetName() throws IOException {
        updateHighlights();
    }

    private void updateHighlights() {
        for (UnitActor a : creatures.values()) a.setHighlighted(a.getPosition().equals(targetPos));
    }

    // === Walking ===

    /** True when the next queued step can be taken from pos. */
    public boolean canStepTo(CellPos pos) {
        return !pendingPath.isEmpty() && walkability.isWalkable(pos, pendingPath.get(0));
    }

    /** Sends the next queued step, if any. */
    public void playStep(CellPos pos) {
        if (pendingPath.isEmpty()) return;
        try {
            byte dir = pendingPath.remove(0);
            client.sendAction(dir);
            // Step codes 100..103 are the walk actions 0..3 (up, right, down, left).
            avatar.startAction(dir - 100);
            pathStartTick++;
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "step failed", e);
        }
    }

    public void clearPendingTask() {
        clearTarget();
        cleanupPath();
    }

    public void cancelAction() {
        avatar.endAction();
    }

    boolean isBusy() {
        return avatar.isBusy();
    }

    void clearTarget() {
        pathArmed = false;
        armedCell = null;
        lookGoal = null;
    }

    void cleanupPath() {
        pendingPath.clear();
        pendingMoves.clear();
        pathGoal = null;
        pendingCell = null;
    }

    boolean isWalkable(CellPos cell) {
        // An unknown direction makes the checker test the cell itself.
        return walkability.isWalkable(cell, (byte) 0);
    }

    /** Codes 100..103 step y-1, x+1, y+1 and x-1, as WalkabilityChecker reads them. */
    CellPos step(CellPos pos, Byte dir) {
        switch (dir) {
            case 100: return new CellPos(pos.x(), pos.y() - 1, pos.z());
            case 101: return new CellPos(pos.x() + 1, pos.y(), pos.z());
            case 102: return new CellPos(pos.x(), pos.y() + 1, pos.z());
            case 103: return new CellPos(pos.x() - 1, pos.y(), pos.z());
            default: return pos;
        }
    }

    CellPos endOf(CellPos start, List<Byte> path) {
        CellPos pos = start;
        for (Byte d : path) pos = step(pos, d);
        return pos;
    }

    /** Screen offsets (y down) to a step code; the larger axis wins. */
    byte directionFor(int dx, int dy) {
        if (Math.abs(dx) >= Math.abs(dy)) return (byte) (dx >= 0 ? 101 : 103);
        return (byte) (dy >= 0 ? 102 : 100);
    }

    void startDrag(int pointer, byte dir) {
        clearTarget();
        cleanupPath();
        dragPointer = pointer;
        dragDirection = dir;
    }

    void finishDrag(int pointer) {
        dragDirection = 0;
    }

    /** A key or the D-pad: one step in that direction, in place of any path. */
    void queueStep(byte dir) {
        clearTarget();
        cleanupPath();
        pendingPath.add(dir);
    }

    /**
     * Breadth-first over walkable cells from start; prev gets each reached cell's predecessor.
     * Returns the first reached cell that satisfies goal, or null.
     */
    private CellPos search(CellPos start, Predicate<CellPos> goal, Map<CellPos, CellPos> prev) {
        ArrayDeque<CellPos> open = new ArrayDeque<>();
        open.add(start);
        prev.put(start, start);
        while (!open.isEmpty()) {
            CellPos c = open.poll();
            if (goal.test(c)) return c;
            for (byte d = 100; d <= 103; d++) {
                CellPos n = step(c, d);
                if (!prev.containsKey(n) && isWalkable(n)) {
                    prev.put(n, c);
                    open.add(n);
                }
            }
        }
        return null;
    }

    private List<Byte> pathTo(CellPos end, Map<CellPos, CellPos> prev) {
        List<Byte> path = new ArrayList<>();
        for (CellPos c = end; !prev.get(c).equals(c); c = prev.get(c)) {
            CellPos from = prev.get(c);
            for (byte d = 100; d <= 103; d++) if (step(from, d).equals(c)) path.add(d);
        }
        Collections.reverse(path);
        return path;
    }

    /** With partial set, an unreachable goal gives the path to the reached cell nearest to it. */
    List<Byte> findPath(CellPos from, CellPos to, boolean partial) {
        Map<CellPos, CellPos> prev = new HashMap<>();
        CellPos end = search(from, to::equals, prev);
        if (end == null && partial) {
            for (CellPos c : prev.keySet()) if (end == null || distance(c, to) < distance(end, to)) end = c;
        }
        return end == null ? null : pathTo(end, prev);
    }

    List<Byte> findPath(CellPos from, CellPos to, boolean partial, boolean b) {
        return findPath(from, to, partial);
    }

    List<Byte> findPath(CellPos from, CellPos to, boolean partial, boolean b, boolean c) {
        return findPath(from, to, partial);
    }

    /** The nearest reachable cell beside cell; start itself when it already is beside it. */
    CellPos nearestReachable(CellPos start, CellPos cell) {
        return search(start, c -> distance(c, cell) == 1, new HashMap<>());
    }

    private static int distance(CellPos a, CellPos b) {
        return Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
    }

    // === Cell menu ===

    Tile tileAt(CellPos cell) {
        return tileItems.get(cell);
    }

    void activateTile(Tile tile) {
        hud.useItem(tile.getName());
    }

    void hideTooltips() {
        if (bubbleGroup != null) bubbleGroup.remove();
        bubbleGroup = null;
    }

    /** Opens the entries that apply to the cell, centred above (x, y) in stage coordinates. */
    void openCellMenu(CellPos cell, float x, float y, boolean reachable, boolean hasLook, boolean hasObject) {
        hideTooltips();
        Table menu = new Table();
        menu.setBackground(new NinePatchDrawable(Assets.contextMenuBackdrop));
        if (reachable) addMenuEntry(menu, Assets.contextGo, new SelectCellAltClickListener(this, cell));
        if (hasLook) addMenuEntry(menu, Assets.contextLookMagnifier, new SelectCellClickListener(this, cell));
        if (hasObject) addMenuEntry(menu, Assets.contextTake, new PathStepClickListener(this, cell));
        Tile item = tileAt(cell);
        if (item != null) addMenuEntry(menu, Assets.contextUseEquip, new ItemClickListener(this, item));
        menu.pack();
        menu.setPosition(x - menu.getWidth() / 2f, y);
        stage.addActor(menu);
        bubbleGroup = menu;
    }

    private void addMenuEntry(Table menu, Texture icon, EventListener listener) {
        Image entry = new Image(icon);
        entry.addListener(listener);
        menu.add(entry).size(settings.getTileSize());
    }

    // === Map and world messages (network thread unless noted) ===

    /** Compressed map chunks (render thread), cell to tile id. */
    public void applyMapData(Map<CellPos, Integer> data) {
        mapCells.putAll(data);
    }

    public void onTileList(int x, int y, int z, int[] tileIds) {
        TileIds td = new TileIds(x, y, z);
        for (int id : tileIds) td.addTileId(id);
        Gdx.app.postRunnable(() -> tiles.put(new CellPos(x, y, z), td));
    }

    @Override
    public void onTilesLoaded(Map<CellPos, TileIds> loaded) {
        Gdx.app.postRunnable(() -> {
            // An empty map means the connection ended: everything shown is dropped.
            if (loaded.isEmpty()) tiles.clear();
            tiles.putAll(loaded);
        });
    }

    /** Render thread. */
    @Override
    public void onPositionSet(boolean moved) {
        if (moved) clearPendingTask();
    }

    @Override
    public void onObjectAdded(int index, int spriteId, int z) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> tileObjects.put(cell, spriteId));
    }

    @Override
    public void onObjectRemoved(int index) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> tileObjects.remove(cell));
    }

    @Override
    public void onCreatureAction(int creatureId, int eventType) {
        Gdx.app.postRunnable(() -> {
            UnitActor a = creatures.get(creatureId);
            // The actor's duration is in ms, moveTo takes seconds.
            if (a != null) a.moveTo(eventType, settings.getTileSize(), a.getDuration() / 1000f);
        });
    }

    @Override
    public void onCreatureRemoved(int creatureId) {
        Gdx.app.postRunnable(() -> creatures.remove(creatureId));
    }

    @Override
    public void onCreatureDirection(int creatureId, int direction) {
        Gdx.app.postRunnable(() -> {
            UnitActor a = creatures.get(creatureId);
            if (a != null) a.setBaseState(direction);
        });
    }

    @Override
    public void onStatusValue(int slot, int value) {
    }

    @Override
    public void onCreatureSpawned(int id, int type, int code, int hi, int lo, int v0, int v1,
                                  int c0, int c1, int c2, int c3, int c4) {
    }

    @Override
    public void onCreatureUpdated(int id, int index, int width, String label, int padding, int nameColor,
                                  int frameHeight, int g0, int g1, int b0, int b1, int c0, int c1, int c2, int c3, int c4,
                                  int value, int extra) {
    }

    @Override
    public void onCreatureState(int id, int index, byte code) {
    }

    @Override
    public void onCreatureMove(int index, int type) {
    }

    @Override
    public void onCreatureText(int index, int code, String text) {
    }

    @Override
    public void onEffectChanged(int target, int direction) {
    }

    @Override
    public void onEffectRemoved(int id) {
    }

    @Override
    public void onEffectTick(int type) {
    }

    /** The own avatar's look. */
    @Override
    public void onObjectState(int index, int code, int hi, int lo, int v0, int v1,
                              int c0, int c1, int c2, int c3, int c4) {
        Gdx.app.postRunnable(() -> avatar.setLayerIds(index, code, hi, lo, v0, v1, c0, c1, c2, c3, c4));
    }

    @Override
    public void onNamedObject(int id, String name) {
    }

    @Override
    public void onTileEffect(int a, int b) {
    }

    @Override
    public void onTileChanged(int id, int value) {
    }

    // === Player, skill slot and item messages (network thread); the HUD shows them ===

    @Override public void onPlayerSnapshot(int playerId, int mapId, int skinId, int weaponId, int itemMask, long flagsMask, long maxHpValue, long currentHpValue, int xPos, int yPos) {}
    @Override public void onItemChanged(int itemsMask) {}
    @Override public void onPositionChanged(int x, int y, int direction) {}
    @Override public void onLevelChanged(int level) {}
    @Override public void onLifeChanged(int lives) {}
    @Override public void onHealthChanged(int mappedHp) {}
    @Override public void onMoneyChanged(int money) {}
    @Override public void onMoneyAdded(int newValue, int delta) {}
    @Override public void onNameChanged(String name, String type) {}
    @Override public void onMessageReceived(String msgType, String msg) {}
    @Override public void onChatMessage(String msg) {}
    @Override public void onTurnChanged(int slot) {}
    @Override public void onPhaseChanged(int phase) {}
    @Override public void onTimeUpdate(long time1, long time2) {}
    @Override public void onPositions(int[] x, int[] y) {}
    @Override public void onSelect(int pos) {}
    @Override public void onPlace(int x, int y, int z) {}
    @Override public void onMessage(String message) {}
    @Override public void onInventoryChanged(int id, int slot, int kind, int count) {}
    @Override public void onItemSlotChanged(int a, int b, int value) {}
}
