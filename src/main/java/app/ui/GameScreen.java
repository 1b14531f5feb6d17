package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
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
public class GameScreen extends ScreenAdapter implements StageProvider, MapListener, PlayerListener, SkillListener,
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

    // Board input state. pressed means a press is in progress, dragging that it became a drag.
    final Vector2 tmpVector2 = new Vector2();
    final Vector3 tmpVector3 = new Vector3();
    Actor cellMenu;
    boolean pressed, dragging;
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
    /** Effect kinds on creatures (132); the avatar's (134) is avatarEffect. */
    final Map<Integer, Integer> effects = new HashMap<>();
    int avatarEffect;
    private static final Color[] SMOG = { Color.GRAY, Color.OLIVE, Color.BROWN };
    private static final Color RAIN = new Color(0.6f, 0.7f, 1f, 0.6f), SNOW = new Color(1f, 1f, 1f, 0.8f);
    ShapeRenderer shapes;
    final BitmapFont worldFont = new BitmapFont();
    final FloatingTextRenderer floatingText = new FloatingTextRenderer(worldFont);
    final Label targetLabel = new Label("", new Label.LabelStyle(worldFont, Color.RED));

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
        hud.setStepListener(this::queueStep);
        hud.setTileListener(this::reportTile);
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // A key an open menu has taken (its capture listener handled it) does not log out.
                if (event.isHandled() || keycode != Input.Keys.ESCAPE && keycode != Input.Keys.BACK) return false;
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
        else if (!isBusy()) arrive();
        int ts = settings.getTileSize();
        camera.position.set((settings.getPosX() + 0.5f) * ts, (settings.getPosY() + 0.5f) * ts, 0f);
        camera.update();
        viewport.apply();
        stateTime += delta;
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        drawTiles(ts);
        for (UnitActor a : creatures.values()) a.drawSprite(batch, camera, settings, delta);
        avatar.render(batch, camera, delta);
        drawLights();
        for (UnitActor a : creatures.values()) {
            a.renderBars(batch, camera, settings);
            a.renderLabel(batch, settings);
        }
        avatar.renderLabel(batch, settings);
        floatingText.render(batch, camera, settings, stateTime);
        batch.end();
        drawWeather();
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
                // The object lying on the cell (110), drawn with the item sprite its id names.
                Integer object = tileObjects.get(new CellPos(x, y, settings.getPosZ()));
                ItemSprite item = object == null ? null : Assets.itemLoader.getItem(object);
                if (item == null) continue;
                TextureRegion r = item.getFrame(stateTime);
                Vector2 o = item.getOffset(stateTime);
                batch.draw(r, x * ts + o.x, y * ts + o.y + r.getRegionHeight(), r.getRegionWidth(), -r.getRegionHeight());
            }
        }
    }

    /**
     * The light pass: blood moon (69) and smog (31: density 0..255, style its colour) darken the
     * board, and the lights the creatures and the avatar queued this frame shine through them.
     */
    private void drawLights() {
        TextureRegion white = ((TextureRegionDrawable) Assets.blankDrawable).getRegion();
        float w = viewport.getWorldWidth(), h = viewport.getWorldHeight();
        float left = camera.position.x - w / 2f, top = camera.position.y - h / 2f, dark = 0f;
        if (bloodMoon) {
            dark = 0.55f;
            batch.setColor(0.3f, 0f, 0f, dark);
            batch.draw(white, left, top, w, h);
        }
        if (effectsEnabled && smogDensity > 0) {
            Color c = SMOG[smogStyle % SMOG.length];
            float a = Math.min(1f, smogDensity / 255f);
            batch.setColor(c.r, c.g, c.b, a);
            batch.draw(white, left, top, w, h);
            dark = Math.max(dark, a);
        }
        if (dark > 0f) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            for (PendingLight l : UnitActor.lights) {
                TextureRegion f = l.sequence.frameAt(stateTime);
                Color c = l.color != null ? l.color : Color.WHITE;
                batch.setColor(c.r, c.g, c.b, c.a * dark);
                batch.draw(f, l.x, l.y + f.getRegionHeight(), f.getRegionWidth(), -f.getRegionHeight());
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        batch.setColor(Color.WHITE);
        // This frame's entries are the next frame's pool (the avatar's are new each frame).
        UnitActor.lightPool.clear();
        UnitActor.lightPool.addAll(UnitActor.lights);
        UnitActor.lights.clear();
    }

    /** Weather (32): 1 rain, 2 snow, falling over the board while effects are on. */
    private void drawWeather() {
        if (!effectsEnabled || weather == 0) return;
        if (shapes == null) shapes = new ShapeRenderer();
        float w = viewport.getWorldWidth(), h = viewport.getWorldHeight();
        float left = camera.position.x - w / 2f, top = camera.position.y - h / 2f;
        Gdx.gl.glEnable(GL20.GL_BLEND);
        shapes.setProjectionMatrix(camera.combined);
        shapes.begin(ShapeRenderer.ShapeType.Filled);
        shapes.setColor(weather == 2 ? SNOW : RAIN);
        for (int i = 0; i < 200; i++) {
            // Each drop keeps its column and falls at the weather's speed, wrapping at the bottom.
            float x = left + (i * 7919 % 997) / 997f * w;
            float y = top + ((i * 104729 % 991) / 991f + stateTime * (weather == 2 ? 0.05f : 0.6f)) % 1f * h;
            if (weather == 2) shapes.circle(x, y, 3f);
            else shapes.rect(x, y, 2f, 16f);
        }
        shapes.end();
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
        Assets.playSound(3);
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
        hud.getOverlayGroup().addActor(shop.overlay);
    }

    public void setEffectsEnabled(boolean on) {
        effectsEnabled = on;
        applyEffects();
    }

    public void setSmog(int density, int style) {
        smogDensity = density;
        smogStyle = style;
    }

    public void setWeather(int type) { weather = type; }

    public void setBloodMoon(boolean on) { bloodMoon = on; }

    public void setPlayerPosition(int x, int y, int z) {}

    public void setTargetName(CellPos pos, String name) {
        targetPos = pos;
        targetName = name;
    }

    public void clearTargetName() {
        targetPos = null;
        targetName = null;
        updateHighlights();
        targetLabel.setVisible(false);
    }

    /** The target is marked on its creature and named at the top of the board. */
    public void updateTargetName() throws IOException {
        updateHighlights();
        targetLabel.setText(targetName);
        targetLabel.setFontScale(1.5f);
        targetLabel.pack();
        stage.addActor(targetLabel);
        targetLabel.setPosition((stage.getWidth() - targetLabel.getWidth()) / 2f, stage.getHeight() - 4f * targetLabel.getHeight());
        targetLabel.setVisible(true);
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

    /** The walk ends (176 with no step to take): what it was for is done, then dropped. */
    public void clearPendingTask() {
        arrive();
        clearTarget();
        cleanupPath();
    }

    /**
     * At the end of a walk, an armed object beside the player is taken (111 with its view index)
     * and a look goal's name rises from its cell.
     */
    void arrive() {
        if (pathArmed && armedCell != null && distance(player.getPosition(), armedCell) == 1 && tileObjects.containsKey(armedCell)) {
            pathArmed = false;
            try {
                client.sendInteract(armedCell.x() - settings.getPosX() + settings.getHeaderHeight() / 2
                        + (armedCell.y() - settings.getPosY() + settings.getFooterHeight() / 2) * settings.getHeaderHeight());
            } catch (IOException e) {
                Gdx.app.error("GameScreen", "take failed", e);
            }
        }
        String look = targetIsLook && pathGoal != null ? tileLooks.get(pathGoal) : null;
        if (look == null) return;
        targetIsLook = false;
        int ts = settings.getTileSize();
        floatingText.addText((pathGoal.x() + 0.5f) * ts, (pathGoal.y() + 0.5f) * ts, 1, look, stateTime);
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

    /** The cell one step (100..103) from pos, as WalkabilityChecker reads the codes. */
    CellPos step(CellPos pos, Byte dir) {
        return walkability.moveByDirection(pos, dir);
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

    /**
     * With partial set, an unreachable goal gives the path to the reached cell nearest to it. The
     * flags some callers pass after partial change nothing.
     */
    List<Byte> findPath(CellPos from, CellPos to, boolean partial, boolean... unused) {
        Map<CellPos, CellPos> prev = new HashMap<>();
        CellPos end = search(from, to::equals, prev);
        if (end == null && partial) {
            for (CellPos c : prev.keySet()) if (end == null || distance(c, to) < distance(end, to)) end = c;
        }
        return end == null ? null : pathTo(end, prev);
    }

    /** The nearest reachable cell beside cell; start itself when it already is beside it. */
    CellPos nearestReachable(CellPos start, CellPos cell) {
        return search(start, c -> distance(c, cell) == 1, new HashMap<>());
    }

    private static int distance(CellPos a, CellPos b) {
        return Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
    }

    /** A tile tapped on the minimap is reported to the server. */
    void reportTile(CellPos cell) {
        try {
            client.sendTileSelect(cell.x(), cell.y());
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "tile select failed", e);
        }
    }

    // === Cell menu ===

    Tile tileAt(CellPos cell) {
        return tileItems.get(cell);
    }

    void activateTile(Tile tile) {
        hud.useItem(tile.getName());
    }

    void hideCellMenu() {
        if (cellMenu != null) cellMenu.remove();
        cellMenu = null;
    }

    /** Opens the entries that apply to the cell, centred above (x, y) in stage coordinates. */
    void openCellMenu(CellPos cell, float x, float y, boolean reachable, boolean hasLook, boolean hasObject) {
        hideCellMenu();
        Table menu = new Table();
        menu.setBackground(new NinePatchDrawable(Assets.contextMenuBackdrop));
        if (reachable) addMenuEntry(menu, Assets.contextGo, new WalkClickListener(this, cell));
        if (hasLook) addMenuEntry(menu, Assets.contextLookMagnifier, new LookClickListener(this, cell));
        if (hasObject) addMenuEntry(menu, Assets.contextTake, new PathStepClickListener(this, cell));
        Tile item = tileAt(cell);
        if (item != null) addMenuEntry(menu, Assets.contextUseEquip, new ItemClickListener(this, item));
        // A creature: walk next to it, armed, and name it to the server as the target.
        if (creatureAt(cell) != null) addMenuEntry(menu, Assets.contextAttack, new PathStepClickListener(this, cell) {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                targetAt(cell);
            }
        });
        menu.pack();
        menu.setPosition(x - menu.getWidth() / 2f, y);
        stage.addActor(menu);
        cellMenu = menu;
    }

    /** 160 with the cell in view coordinates; the server answers with the target's name (190). */
    void targetAt(CellPos cell) {
        try {
            client.sendTargetAt(cell.x() - settings.getPosX() + settings.getHeaderHeight() / 2,
                    cell.y() - settings.getPosY() + settings.getFooterHeight() / 2);
        } catch (IOException e) {
            Gdx.app.error("GameScreen", "target failed", e);
        }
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
        hud.centerMap(player.getPosZ());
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
            hud.centerMap(player.getPosZ());
        });
    }

    /** Render thread. */
    @Override
    public void onPositionSet(boolean moved) {
        if (moved) {
            clearTarget();
            cleanupPath();
        }
    }

    @Override
    public void onObjectAdded(int index, int spriteId, int z) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> tileObjects.put(cell, spriteId));
    }

    @Override
    public void onObjectRemoved(int index) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> {
            tileObjects.remove(cell);
            tileLooks.remove(cell);
        });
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
        Gdx.app.postRunnable(() -> {
            creatures.remove(creatureId);
            effects.remove(creatureId);
        });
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

    /** A creature's look (120): its sheets and tints as in 127, and its overlay. */
    @Override
    public void onCreatureSpawned(int id, int type, int code, int hi, int lo, int v0, int v1,
                                  int c0, int c1, int c2, int c3, int c4) {
        Gdx.app.postRunnable(() -> {
            UnitActor a = creatures.get(id);
            if (a == null) return;
            a.setSheets(code, hi, lo, v0, v1, c0, c1, c2, c3, c4);
            a.setOverlay(type);
        });
    }

    /**
     * A creature comes into view or changes (127): kind, name, facing, overlay, sheets and tints
     * in the constructor's order, then its level (shown as " [n]" when the options ask for it) and
     * its health in percent.
     */
    @Override
    public void onCreatureUpdated(int id, int index, int kind, String name, int facing, int sheetId,
                                  int overlay, int g0, int g1, int b0, int b1, int c0, int c1, int c2, int c3, int c4,
                                  int level, int health) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> {
            UnitActor a = new UnitActor(id, sheetId, name, kind, facing, cell, settings.getTileSize(), overlay,
                    g0, g1, b0, b1, c0, c1, c2, c3, c4, level, 0);
            a.setHpRatio(health / 100f);
            if (effectsEnabled && effects.containsKey(id)) a.setOverlay(effects.get(id));
            creatures.put(id, a);
            updateHighlights();
        });
    }

    @Override
    public void onCreatureState(int id, int index, byte code) {
    }

    /** The creature on the cell, or the avatar on its own, plays action type (10..13: attacks). */
    @Override
    public void onCreatureMove(int index, int type) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> {
            UnitActor a = creatureAt(cell);
            if (a != null) a.startTransition(type);
            else if (cell.equals(player.getPosition())) avatar.startOneShot(type);
        });
    }

    /** Code 0 is speech over the speaker; other codes rise from the cell as floating text (damage, heal, miss). */
    @Override
    public void onCreatureText(int index, int code, String text) {
        CellPos cell = client.indexToPosition(index);
        Gdx.app.postRunnable(() -> {
            UnitActor a = creatureAt(cell);
            int ts = settings.getTileSize();
            if (code != 0) floatingText.addText((cell.x() + 0.5f) * ts, (cell.y() + 0.5f) * ts, code, text, stateTime);
            else if (a != null) a.setBubbleText(text);
            else if (cell.equals(player.getPosition())) avatar.setLabel(settings.getUsername(), text, 0);
        });
    }

    /** An effect (its overlay kind) on a creature, shown while effects are on. */
    @Override
    public void onEffectChanged(int target, int kind) {
        Gdx.app.postRunnable(() -> {
            effects.put(target, kind);
            applyEffects();
        });
    }

    @Override
    public void onEffectRemoved(int id) {
        Gdx.app.postRunnable(() -> {
            effects.remove(id);
            UnitActor a = creatures.get(id);
            if (a != null) a.setOverlay(0);
        });
    }

    /** The effect on the own avatar; 0 ends it. */
    @Override
    public void onEffectTick(int type) {
        Gdx.app.postRunnable(() -> {
            avatarEffect = type;
            applyEffects();
        });
    }

    private void applyEffects() {
        for (Map.Entry<Integer, Integer> e : effects.entrySet()) {
            UnitActor a = creatures.get(e.getKey());
            if (a != null) a.setOverlay(effectsEnabled ? e.getValue() : 0);
        }
        avatar.effectId = effectsEnabled ? avatarEffect : 0;
    }

    UnitActor creatureAt(CellPos cell) {
        for (UnitActor a : creatures.values()) if (a.getPosition().equals(cell)) return a;
        return null;
    }

    /** The own avatar's look. */
    @Override
    public void onObjectState(int index, int code, int hi, int lo, int v0, int v1,
                              int c0, int c1, int c2, int c3, int c4) {
        Gdx.app.postRunnable(() -> avatar.setLayerIds(index, code, hi, lo, v0, v1, c0, c1, c2, c3, c4));
    }

    /** 170: the name of what lies on the view cell id, which its look shows. */
    @Override
    public void onNamedObject(int id, String name) {
        CellPos cell = client.indexToPosition(id);
        Gdx.app.postRunnable(() -> tileLooks.put(cell, name));
    }

    @Override
    public void onTileEffect(int a, int b) {
    }

    @Override
    public void onTileChanged(int id, int value) {
    }

    // === Player, skill slot and item messages (network thread); the HUD shows them ===

    /** 150: health, mana and stamina with their maxima, experience, money and level. */
    @Override public void onPlayerSnapshot(int health, int maxHealth, int mana, int maxMana, int stamina, long experience, long nextLevel, long money, int level, int maxStamina) {
        Gdx.app.postRunnable(() -> {
            hud.setVitals(health, maxHealth, mana, maxMana, stamina, maxStamina);
            hud.setLevel(level);
            hud.setExperience(experience, nextLevel);
            hud.setMoney(money);
        });
    }
    /** 152: mana. */
    @Override public void onManaChanged(int mana) { Gdx.app.postRunnable(() -> hud.setMana(mana)); }
    @Override public void onPositionChanged(int x, int y, int direction) {}
    @Override public void onLevelChanged(int level) { Gdx.app.postRunnable(() -> hud.setLevel(level)); }
    /** 154: stamina. */
    @Override public void onStaminaChanged(int stamina) { Gdx.app.postRunnable(() -> hud.setStamina(stamina)); }
    @Override public void onHealthChanged(int health) { Gdx.app.postRunnable(() -> hud.setHealth(health)); }
    @Override public void onMoneyChanged(int money) { Gdx.app.postRunnable(() -> hud.setMoney(money)); }
    /** 126: the money after a gain, and the gain. */
    @Override public void onMoneyAdded(int newValue, int delta) { Gdx.app.postRunnable(() -> hud.setMoney(newValue)); }
    @Override public void onNameChanged(String name, String type) {}
    /** 171: a chat line of the channel msgType names: "World" the global chat, "*g" the guild's, else a private talk. */
    @Override public void onMessageReceived(String msgType, String msg) {
        Gdx.app.postRunnable(() -> {
            if (msgType.equals("World")) hud.receiveGlobalMessage(msg);
            else if (msgType.equals("*g")) hud.receiveGuildMessage(msg);
            else hud.receivePrivateMessage(msg);
        });
    }
    /** The NPC answer the player picked, echoed as the player's own local line. */
    @Override public void onChatMessage(String msg) { Gdx.app.postRunnable(() -> hud.receiveLocalMessage(settings.getUsername() + ": " + msg)); }
    @Override public void onTurnChanged(int slot) {}
    @Override public void onPhaseChanged(int phase) {}
    /** 153: experience and the experience of the next level. */
    @Override public void onExperienceChanged(long experience, long nextLevel) { Gdx.app.postRunnable(() -> hud.setExperience(experience, nextLevel)); }
    /** 140: the ids of the 16 skill slots (their kinds are not shown). */
    @Override public void onSkills(int[] ids, int[] kinds) { Gdx.app.postRunnable(() -> hud.setSkills(ids)); }
    /** 142: the page of skills the ring shows. */
    @Override public void onSkillPage(int page) { Gdx.app.postRunnable(() -> hud.showSkillPage(page)); }
    /** 141: one skill slot. */
    @Override public void onSkillSlot(int slot, int id, int worth) { Gdx.app.postRunnable(() -> hud.setSkill(slot, id)); }
    /** 194: a line of the local chat. */
    @Override public void onLocalMessage(String message) { Gdx.app.postRunnable(() -> hud.receiveLocalMessage(message)); }
    /** 161: slot holds item (0 for none); kind marks a locked depot slot. */
    @Override public void onInventoryChanged(int slot, int item, int kind, int count) { Gdx.app.postRunnable(() -> hud.setSlotItem(slot, item, kind != 0)); }
    /** 162: the depot page shown, the depot flags and the slots of a page. */
    @Override public void onItemSlotChanged(int page, int flags, int slots) { Gdx.app.postRunnable(() -> hud.setDepot(page, flags, slots)); }
}
