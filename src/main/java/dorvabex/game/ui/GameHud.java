package dorvabex.game.ui;

import app.ui.ActorRenderer;
import app.ui.CellPos;
import app.ui.GameClient;
import app.ui.MainGame;
import app.ui.Settings;
import app.ui.UnitActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base of the in-game HUD: holds the widgets, chat lists and slot state that app.ui.GameHud lays out. */
public abstract class GameHud {
    protected final Stage stage;
    protected final MainGame game;
    protected final GameClient net;
    protected final Settings settings, player;
    protected final ActorRenderer textures;
    protected final Map<CellPos, Integer> tabIconsMap;
    protected final Map<Integer, UnitActor> actorIcons;
    protected Consumer<Byte> tileSelector;
    protected Consumer<CellPos> tileListener;

    // chat
    public ChatChannel chatMode = ChatChannel.LOCAL;
    public ImageButton localTab, guildTab, privateTab, globalTab;
    protected final List<String> localChat = new ArrayList<>(), privateChat = new ArrayList<>(), guildChat = new ArrayList<>(), globalChat = new ArrayList<>();
    protected Group chatGroup, chatPanel;
    protected ScrollPane chatScroll, messageScroll;
    protected Table messageTable, chatTable;
    protected Container<Label> hintBox;
    protected Stack chatInputStack;
    protected TextField chatField;
    protected TextFieldStyle fieldStyle, fieldStyleFocused;
    protected Image chatInputBackdrop, chatBackground, chatPanelOverlay, dimBackdrop;
    protected ImageButton chatPanelButton, chatButton;
    protected Label chatTitleLabel;
    protected String whisperTarget;
    protected boolean awaitingWhisperTarget;

    // status, player frame, buttons
    protected Table statusTable, minimapFrame;
    protected Label goldLabel, silverLabel, copperLabel, healthLabel, manaLabel, staminaLabel, levelLabel, expBarLabel, nameLabel;
    protected Actor logoutButton, background, expBarFrame, minimapMarker, minimapContent, tileBlocker, craftPopup;
    protected Image healthBarBack, healthBar, manaBar, staminaBar, highlight, centerImage, minimapImage, expBarBack;
    protected ImageButton menuButton, extraButton, bottomLeftButton, bottomRightButton, bottomCenterButton;
    protected Group buffGroup, minimapGroup, overlayGroup, shopGroup, expBar;
    protected final Map<String, Container<?>> buffs = new LinkedHashMap<>();
    protected final Collection<Container<?>> buffIconContainers = buffs.values();
    protected Stack[] skillStacks = new Stack[8];
    protected ImageButton[] skillButtons = new ImageButton[2], gridButtons = new ImageButton[9];
    protected boolean controlsShown = true;
    protected float expBackStartX, expBarOffset, expBarCount, expBarEnd, expScale, expProgress;
    protected boolean expBarActive;
    protected int level;
    protected long gold, silver;
    protected String status;

    // minimap
    protected int minimapZoom = 25, homeX, viewX, viewY;
    protected boolean mapDragging, tapCandidate;
    protected float dragStartX, dragStartY;
    protected CellPos selectedTile;

    // hotbar (slotItems) and depot (slotCooldowns, slotLocked) slots, 1-based in requests
    protected int[] slotItems = new int[0], slotCooldowns = new int[0];
    protected boolean[] slotLocked = new boolean[0];
    protected ImageButton[] slotButtons = new ImageButton[0], craftButtons = new ImageButton[0];
    protected Actor[] slotBars = new Actor[0];
    protected boolean inputLocked, slotUsable, dragging, closing;
    protected int pendingCount;
    protected final Texture whitePixel;
    protected Drawable fallbackDrawable;
    protected final DragAndDrop dragAndDrop = new DragAndDrop();
    protected final Map<Integer, int[]> cooldowns = new HashMap<>();
    protected RecipePanel recipePanel;
    protected String tradeTitle;
    protected int tradeKind, tradeFlags;
    protected int[] tradeIds, tradeQuantities;

    protected GameHud(Stage stage, MainGame game, GameClient client, Settings settings,
                      Map<CellPos, Integer> tabIconsMap, Map<Integer, UnitActor> actorIcons, ActorRenderer renderer) {
        this.stage = stage;
        this.game = game;
        this.net = client;
        this.settings = settings;
        this.player = settings;
        this.tabIconsMap = tabIconsMap;
        this.actorIcons = actorIcons;
        this.textures = renderer;
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        whitePixel = new Texture(pixmap);
        pixmap.dispose();
    }

    public abstract void receiveLocalMessage(String message);
    public abstract void receivePrivateMessage(String message);
    public abstract void receiveGuildMessage(String message);
    public abstract void receiveGlobalMessage(String message);
    public abstract void resize(int width, int height);
    public abstract void updateGold(long number);
    public abstract void updateSilver(long number);
    protected abstract void onContentChanged();
    protected abstract void onContentCleared();
    protected abstract void onSizeChanged();
    protected abstract void applyLayout(float width, float height);

    /** True while the depot/shop window is up; the HUD below it then takes no touches. */
    public boolean isTouchBlocked() { return shopGroup != null && shopGroup.isVisible(); }
    protected boolean isModalOpen() { return recipePanel != null && recipePanel.isOpen(); }
    protected boolean isMinimapShown() { return minimapGroup != null && minimapGroup.isVisible(); }

    // ---------- chat ----------
    public void openChat() {
        chatGroup.setVisible(true);
        onContentChanged();
    }

    public void closeChat() {
        stage.unfocus(chatField);
        chatGroup.setVisible(false);
        onContentChanged();
    }

    public void switchChatTab() {
        if (localTab != null) localTab.setChecked(chatMode == ChatChannel.LOCAL);
        if (guildTab != null) guildTab.setChecked(chatMode == ChatChannel.GUILD);
        if (privateTab != null) privateTab.setChecked(chatMode == ChatChannel.PRIVATE);
        if (globalTab != null) globalTab.setChecked(chatMode == ChatChannel.GLOBAL);
    }

    /** Echoes the player's line into the current channel and sends it there. */
    public void sendChat(String message) {
        String line = player.getUsername() + ": " + message;
        try {
            switch (chatMode) {
                case GLOBAL: addGlobalMessage(line); net.sendTextPair("World", message); break;
                case GUILD: addGuildMessage(line); net.sendTextPair("*g", message); break;
                case PRIVATE: addPrivateMessage(line); net.sendTextPair(whisperTarget, message); break;
                default: addLocalMessage(line); net.sendChatLine(message); textures.setLabel(player.getUsername(), message, 0);
            }
        } catch (IOException e) {
            Gdx.app.error("GameUI", "sendChat", e);
        }
    }

    void addLocalMessage(String message) { receiveLocalMessage(message); }
    void addPrivateMessage(String message) { receivePrivateMessage(message); }
    void addGuildMessage(String message) { receiveGuildMessage(message); }
    void addGlobalMessage(String message) { receiveGlobalMessage(message); }

    /** Removes the inline icon codes (0xEE 0x80 then 0x81..0x9E) from a line. */
    protected static String stripIcons(String text) {
        return text == null ? "" : text.replaceAll("\u00ee\u0080[\u0081-\u009e]", "");
    }

    /** Hides the typing field and drops its keyboard focus. */
    void unfocusChat() {
        chatInputStack.setVisible(false);
        stage.unfocus(chatField);
    }

    void focusChatInput() {
        chatInputStack.setVisible(true);
        stage.setKeyboardFocus(chatField);
    }

    boolean isAncestor(Actor target, Actor ancestor) { return ancestor != null && target.isDescendantOf(ancestor); }

    // Drawn by the chat widgets: hint text, hint box, field backdrop and send button.
    void refreshChatHintText() {}
    void refreshChatHint() {}
    void refreshChatStyle() {}
    void updateChatButton() {}

    /** The system-message column and the overlays cover the whole screen. */
    protected void refreshMessagesAt(float width, float height) {
        if (chatTable != null) chatTable.setBounds(0, 0, width, height);
    }

    protected void layoutOverlays(float width, float height) {
        if (overlayGroup != null) overlayGroup.setSize(width, height);
    }

    // ---------- status ----------
    public void updateExperience(int level, float progress) {
        this.level = level;
        this.expProgress = progress;
        if (levelLabel != null) levelLabel.setText(String.valueOf(level));
        if (expBar != null && progress > 0) expBar.setVisible(true);
    }

    public void setGold(long number) {
        gold = number;
        if (goldLabel != null) goldLabel.setText(String.valueOf(number));
    }

    public void setSilver(long number) {
        silver = number;
        if (silverLabel != null) silverLabel.setText(String.valueOf(number));
    }

    public void updateStatus(String message) { status = message; }

    /** Half the width of the name shown centred at the top, 0 when none is shown. */
    protected float centerHalfWidth() { return nameLabel != null && nameLabel.isVisible() ? nameLabel.getPrefWidth() / 2f : 0f; }

    /** The exp bar starts right of the centred name, or anywhere (0) without one. */
    protected float expBarMinX(float screenWidth) { return centerHalfWidth() > 0f ? screenWidth / 2f + centerHalfWidth() : 0f; }

    protected void refitNameLabel() {
        if (nameLabel != null) nameLabel.setPosition((stage.getWidth() - nameLabel.getPrefWidth()) / 2f, stage.getHeight() - 4f - nameLabel.getPrefHeight());
    }

    void removeBuff(String key) {
        Container<?> buff = buffs.remove(key);
        if (buff != null) buff.remove();
        onContentChanged();
    }

    public void setCooldown(int id, int ms, int iconId) {
        if (ms == 0) cooldowns.remove(id);
        else cooldowns.put(id, new int[] { ms, iconId });
    }

    // ---------- slots, depot, popups ----------
    public void setInputLocked(boolean locked) { inputLocked = locked; }

    /** Brings the depot/shop window back up after a menu or dialog covered it. */
    public void openCraftWindow() {
        if (shopGroup != null) shopGroup.setVisible(true);
        onContentChanged();
    }

    void closeCraftPopup() {
        if (craftPopup != null) craftPopup.remove();
        craftPopup = null;
    }

    // Built with the slot widgets: the take popup of an empty slot and the context popup of a full one.
    void showCraftPopup(int slot, float stageX, float stageY) {}
    void useHotbarSlot(int slot, float stageX, float stageY) {}

    boolean isSlotUsable() { return slotUsable; }

    /** First free, unlocked depot slot (1-based), 0 when the depot is full. */
    int firstFreeSlot() {
        for (int i = 0; i < slotCooldowns.length; i++) if (slotCooldowns[i] == 0 && !slotLocked[i]) return i + 1;
        return 0;
    }

    /** First empty hotbar slot (1-based), 0 when the hotbar is full. */
    int firstEmptyHotbarSlot() {
        for (int i = 0; i < slotItems.length; i++) if (slotItems[i] == 0) return i + 1;
        return 0;
    }

    public void onBoardTouched() { closeCraftPopup(); }

    /** The D-pad hands its step codes (100..103) to the board's owner. */
    public void setTileSelector(Consumer<Byte> selector) { tileSelector = selector; }

    // Looked up by item name once the item names reach the HUD.
    public void useItem(String name) {}

    public void setTradeDetails(String title, int kind, int flags, int count, int[] ids, int[] quantities) {
        tradeTitle = title;
        tradeKind = kind;
        tradeFlags = flags;
        tradeIds = ids;
        tradeQuantities = quantities;
    }

    public void setTradeList(String title, int[] ids, String[] names, boolean[] owned, int[] levels, boolean[] favourites) {
        if (recipePanel != null) recipePanel.showShelves(title, ids, names, owned, levels, favourites);
    }

    public void setTradeListWithHeader(String name, int drinkId, String description, boolean canBrew, String notes,
                                       int[] ingrIds, String[] ingrNames, int[] stock, int[] required, boolean isFav) {
        if (recipePanel != null) recipePanel.showBrewDialog(name, drinkId, description, canBrew, notes, ingrIds, ingrNames, stock, required, isFav);
    }

    // ---------- minimap ----------
    // Drawn with the minimap widgets from tabIconsMap around viewX/viewY on floor homeX.
    void centerMap(int floor) {}
    void refreshMinimap() {}

    void setMinimapZoom(int zoom) {
        minimapZoom = zoom;
        refreshMinimap();
    }

    /** The cell under (x, y) on the minimap content, which shows minimapZoom cells each side of the view centre. */
    CellPos tileAt(float x, float y) {
        float w = minimapContent.getWidth(), h = minimapContent.getHeight(), cell = w / (minimapZoom * 2 + 1);
        if (x < 0 || y < 0 || x >= w || y >= h) return null;
        return new CellPos(viewX - minimapZoom + (int) (x / cell), viewY - minimapZoom + (int) ((h - y) / cell), homeX);
    }

    boolean isTileSelected(CellPos tile) { return tile.equals(selectedTile); }

    void clearTileSelection() {
        selectedTile = null;
        refreshMinimap();
    }

    void selectTile(CellPos tile) {
        selectedTile = tile;
        refreshMinimap();
    }
}
