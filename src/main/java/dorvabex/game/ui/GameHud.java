package dorvabex.game.ui;

import app.ui.ActorRenderer;
import app.ui.Assets;
import app.ui.CellPos;
import app.ui.GameClient;
import app.ui.ItemSprite;
import app.ui.MainGame;
import app.ui.Settings;
import app.ui.TileSprite;
import app.ui.UiUtils;
import app.ui.UnitActor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldStyle;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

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
    protected final ActorRenderer avatar;
    protected final Map<CellPos, Integer> mapCells;
    protected Consumer<Byte> stepListener;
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
    protected Actor playerFrame, background, expBarFrame, minimapMarker, minimapContent, tileBlocker, slotPopup;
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
    protected int level, health, maxHealth, mana, maxMana, stamina, maxStamina;
    /** The 16 skill slots (140): the ring shows the 8 of the page the skill buttons select (142). */
    protected int[] skillIds = new int[16];
    protected int skillPage;

    // minimap
    protected int minimapZoom = 25, viewZ, viewX, viewY;
    protected boolean mapDragging, tapCandidate;
    protected float dragStartX, dragStartY;
    protected CellPos selectedTile;
    protected ImageButton zoomButton;
    protected Texture minimapTexture;
    private final Map<Integer, Integer> tileColours = new HashMap<>();

    // hotbar (slotItems) and depot (depotItems, slotLocked) slots, 1-based in requests
    protected int[] slotItems = new int[0], depotItems = new int[0];
    protected boolean[] slotLocked = new boolean[0];
    protected ImageButton[] slotButtons = new ImageButton[0], depotButtons = new ImageButton[0];
    protected Actor[] slotBars = new Actor[0];
    protected boolean inputLocked, slotUsable, dragging, pageRequested;
    protected int depotPage;
    protected final Texture whitePixel;
    /** Width of the full health, mana and stamina bars in frame units. */
    protected static final float BAR_WIDTH = 105f;
    protected Drawable fallbackDrawable;
    protected final DragAndDrop dragAndDrop = new DragAndDrop();
    protected RecipePanel recipePanel;
    /** The items of the 16 hotbar slots (161), 0 where the slot shows its skill. */
    protected int[] itemIds = new int[16];
    protected Label depotPageLabel;
    /** The drink id of the recipe the brew dialog shows. */
    protected int shownRecipe;

    protected GameHud(Stage stage, MainGame game, GameClient client, Settings settings,
                      Map<CellPos, Integer> mapCells, Map<Integer, UnitActor> creatures, ActorRenderer renderer) {
        this.stage = stage;
        this.game = game;
        this.net = client;
        this.settings = settings;
        this.player = settings;
        this.mapCells = mapCells;
        this.avatar = renderer;
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        whitePixel = new Texture(pixmap);
        pixmap.dispose();
        buildStatus();
        buildSlots();
        buildMinimap();
        buildChat();
        // The top layer, lifted last by each layout: the windows opened over the HUD go in it.
        overlayGroup = add(new Group());
        overlayGroup.setTouchable(Touchable.childrenOnly);
        recipePanel = new RecipePanel(stage, overlayGroup, new PanelListener() {
            @Override public void onSelect(int index) {
                try {
                    net.sendTrade(index);
                } catch (IOException e) {
                    Gdx.app.error("GameUI", "select recipe " + index, e);
                }
            }
            @Override public void onBrew() {
                try {
                    net.sendBrew(shownRecipe);
                } catch (IOException e) {
                    Gdx.app.error("GameUI", "brew " + shownRecipe, e);
                }
            }
            @Override public void onFavourite() {
                try {
                    net.sendFavourite(shownRecipe);
                } catch (IOException e) {
                    Gdx.app.error("GameUI", "favourite " + shownRecipe, e);
                }
            }
            @Override public void onBack() { recipePanel.rebuild(); }
            @Override public void onClose() { recipePanel.hide(); }
        });
    }

    private static Drawable drawable(Texture texture) { return new TextureRegionDrawable(new TextureRegion(texture)); }

    private static ImageButton button(Drawable up, Drawable down, Drawable image) {
        ImageButtonStyle style = new ImageButtonStyle();
        style.up = up;
        style.down = down;
        style.imageUp = image;
        return new ImageButton(style);
    }

    private <T extends Actor> T add(T actor) {
        stage.addActor(actor);
        return actor;
    }

    /** The player frame with its bars and labels, the menu button, the money table and the exp bar. */
    private void buildStatus() {
        playerFrame = add(new Image(Assets.playerStatusBackground));
        healthBarBack = add(new Image(new NinePatchDrawable(Assets.greyStatusBarPatch)));
        healthBar = add(new Image(new NinePatchDrawable(Assets.healthStatusBarPatch)));
        manaBar = add(new Image(new NinePatchDrawable(Assets.manaStatusBarPatch)));
        staminaBar = add(new Image(new NinePatchDrawable(Assets.monsterStatusBarPatch)));
        healthBar.setSize(BAR_WIDTH, 14f);
        manaBar.setSize(BAR_WIDTH, 14f);
        staminaBar.setSize(BAR_WIDTH, 8f);
        healthLabel = add(UiUtils.createLabel("", Color.WHITE, false, Align.center));
        manaLabel = add(UiUtils.createLabel("", Color.WHITE, false, Align.center));
        staminaLabel = add(UiUtils.createLabel("", Color.WHITE, false, Align.center));
        levelLabel = add(UiUtils.createLabel("", Color.WHITE, false, Align.center));
        highlight = add(new Image(Assets.gridBackgroundActive));
        highlight.setVisible(false);
        menuButton = add(button(drawable(Assets.menuIdle), drawable(Assets.menuActive), null));
        menuButton.addListener(new HighlightListener(this));
        statusTable = add(new Table());
        statusTable.setBackground(new NinePatchDrawable(Assets.goldPlatinumBackdrop));
        goldLabel = UiUtils.createLabel("0", Color.GOLD, false, Align.center);
        silverLabel = UiUtils.createLabel("0", Color.LIGHT_GRAY, false, Align.center);
        copperLabel = UiUtils.createLabel("0", Color.ORANGE, false, Align.center);
        statusTable.add(goldLabel).pad(4f, 8f, 4f, 4f);
        statusTable.add(silverLabel).pad(4f);
        statusTable.add(copperLabel).pad(4f, 4f, 4f, 8f);
        expBar = add(new Group());
        expBarBack = new Image(new NinePatchDrawable(Assets.greyStatusBarPatch));
        expBarFrame = new Image(new NinePatchDrawable(Assets.xpStatusBarPatch));
        expBarLabel = UiUtils.createLabel("", Color.WHITE, false, Align.right);
        expBarLabel.setFontScale(0.5f);
        expBar.addActor(expBarBack);
        expBar.addActor(expBarFrame);
        expBar.addActor(expBarLabel);
        expBar.setVisible(false);
    }

    /**
     * The ring of eight slots (1-based in requests) with the action button at its foot, the two
     * skill buttons that pick the page of skills the ring shows, and the nine equipment buttons.
     */
    private void buildSlots() {
        slotItems = new int[8];
        slotButtons = new ImageButton[8];
        slotBars = new Actor[8];
        for (int i = 0; i < 8; i++) {
            slotButtons[i] = button(Assets.gridBackgroundIdle, Assets.gridBackgroundActive, null);
            slotButtons[i].addListener(new LongPressListener(this, i + 1, false, slotButtons[i]));
            final int slot = i + 1;
            slotButtons[i].addListener(new ClickListener() {
                // A ring slot without an item casts its skill (169).
                @Override public void clicked(InputEvent event, float x, float y) {
                    if (slotItems[slot - 1] != 0 || skillIds[skillPage * 8 + slot - 1] == 0 || isTouchBlocked() || slotPopup != null || event.getButton() != 0) return;
                    try {
                        net.sendCastSpell(slot);
                    } catch (IOException e) {
                        Gdx.app.error("GameUI", "cast " + slot, e);
                    }
                }
            });
            dragAndDrop.addSource(new ActiveDepotDragSource(this, slotButtons[i], i + 1));
            dragAndDrop.addTarget(new DepotDropTarget(this, slotButtons[i], i + 1));
            skillStacks[i] = add(new Stack(slotButtons[i]));
        }
        extraButton = add(button(Assets.gridBackgroundIdle, Assets.gridBackgroundActive, drawable(Assets.contextAttack)));
        extraButton.addListener(new ActionClickListener(this));
        Texture[][] skillArt = { { Assets.skillAttackIdle, Assets.skillAttackActive }, { Assets.skillDefenseIdle, Assets.skillDefenseActive } };
        for (int i = 0; i < 2; i++) {
            final int page = i;
            skillButtons[i] = add(button(drawable(skillArt[i][0]), drawable(skillArt[i][1]), null));
            skillButtons[i].getStyle().checked = skillButtons[i].getStyle().down;
            skillButtons[i].addListener(new ClickListener() {
                @Override public void clicked(InputEvent event, float x, float y) {
                    try {
                        net.sendSelect(page);
                    } catch (IOException e) {
                        Gdx.app.error("GameUI", "select " + page, e);
                    }
                }
            });
        }
        new ButtonGroup<>(skillButtons);
        Texture[] equipment = { Assets.amuletIdle, Assets.helmetIdle, Assets.capeEquippedIdle, Assets.equippedIdle, Assets.armorIdle,
                Assets.shieldIdle, Assets.ringIdle, Assets.legsIdle, Assets.inventoryIdle };
        Texture[] pressed = { Assets.amuletActive, Assets.helmetActive, Assets.capeEquippedActive, Assets.equippedActive, Assets.armorActive,
                Assets.shieldActive, Assets.ringActive, Assets.legsActive, Assets.inventoryActive };
        for (int i = 0; i < 9; i++) gridButtons[i] = add(button(drawable(equipment[i]), drawable(pressed[i]), null));
        tileBlocker = add(new Actor());
        tileBlocker.addListener(new InputBlocker(this));
        tileBlocker.setVisible(false);
    }

    /**
     * The chat (shown and hidden by the chat button and the chat panel): the log with its four
     * channel tabs, the typing field and, above it, the title naming the private recipient.
     */
    private void buildChat() {
        chatGroup = add(new Group());
        chatGroup.setVisible(false);
        chatGroup.addListener(new OutsideClickListener(this));
        chatBackground = new Image(new NinePatchDrawable(Assets.chatBackdrop));
        chatGroup.addActor(chatBackground);
        localTab = button(drawable(Assets.chatPublicIdle), drawable(Assets.chatPublicActive), null);
        globalTab = button(drawable(Assets.chatGlobalIdle), drawable(Assets.chatGlobalActive), null);
        guildTab = button(drawable(Assets.chatGuildIdle), drawable(Assets.chatGuildActive), null);
        privateTab = button(drawable(Assets.chatPrivateIdle), drawable(Assets.chatPrivateActive), null);
        privateTab.addListener(new PrivateChatListener(this));
        Table tabs = new Table();
        for (ImageButton tab : new ImageButton[] { localTab, globalTab, guildTab, privateTab }) {
            tab.getStyle().checked = tab.getStyle().down;
            tabs.add(tab).row();
        }
        chatScroll = new ScrollPane(tabs);
        chatGroup.addActor(chatScroll);
        messageTable = new Table();
        messageScroll = new ScrollPane(messageTable);
        chatGroup.addActor(messageScroll);
        Drawable cursor = drawable(whitePixel);
        // The log's labels turn markup on in the shared font (app.ui.GameHud.refreshMessages); a colour
        // tag typed in a field with that font hides its glyphs and the cursor jumps back. The field
        // gets a font of its own from the same face.
        FreeTypeFontParameter plain = new FreeTypeFontParameter();
        plain.incremental = true;
        BitmapFont fieldFont = (Assets.currentFont == Assets.thaiFont ? Assets.thaiFontGenerator
                : Assets.currentFont == Assets.laoFont ? Assets.laoFontGenerator : Assets.defaultFontGenerator).generateFont(plain);
        fieldStyle = new TextFieldStyle(fieldFont, Color.WHITE, cursor, null, new NinePatchDrawable(Assets.userTextIdle));
        fieldStyleFocused = new TextFieldStyle(fieldFont, Color.WHITE, cursor, null, new NinePatchDrawable(Assets.userTextActive));
        chatField = new TextField("", fieldStyle);
        chatField.addListener(new ChatKeyListener(this));
        chatField.addListener(new HudRefreshListener(this));
        chatField.addListener(new FocusStyleListener(this));
        chatInputBackdrop = new Image(new NinePatchDrawable(Assets.chatBackdrop));
        chatInputStack = new Stack(chatInputBackdrop, chatField);
        chatGroup.addActor(chatInputStack);
        chatTitleLabel = UiUtils.createLabel("", Color.WHITE, false, Align.right);
        hintBox = new Container<>(chatTitleLabel);
        chatGroup.addActor(hintBox);
        chatPanel = add(new Group());
        chatPanelButton = button(new NinePatchDrawable(Assets.chatBackdrop), null, drawable(Assets.showChatIdle));
        chatPanelButton.addListener(new PanelToggleListener(this));
        chatPanel.addActor(chatPanelButton);
        chatButton = bottomLeftButton = add(button(Assets.gridBackgroundIdle, Assets.gridBackgroundActive, drawable(Assets.showChatIdle)));
        chatButton.addListener(new PanelToggleListener(this));
        dimBackdrop = new Image(whitePixel);
    }

    /** The minimap: the map image in a clipping frame, the zoom button in its corner, the player dot. */
    private void buildMinimap() {
        minimapImage = new Image();
        minimapContent = minimapImage;
        minimapImage.addListener(new MapDragListener(this));
        zoomButton = button(Assets.gridBackgroundIdle, Assets.gridBackgroundActive, drawable(Assets.contextLookMagnifier));
        zoomButton.addListener(new ZoomCycleListener(this));
        Container<ImageButton> corner = new Container<>(zoomButton).prefSize(28f).top().right();
        corner.setTouchable(Touchable.childrenOnly);
        minimapFrame = add(new Table());
        minimapFrame.setBackground(Assets.interfaceBackdrop);
        minimapFrame.add(new Stack(minimapImage, corner)).grow();
        minimapMarker = add(new Image(whitePixel));
        minimapMarker.setColor(Color.RED);
        minimapMarker.setTouchable(Touchable.disabled);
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
    public Group getOverlayGroup() { return overlayGroup; }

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
        refreshChatHintText();
    }

    /** Echoes the player's line into the current channel and sends it there. */
    public void sendChat(String message) {
        String line = player.getUsername() + ": " + message;
        try {
            switch (chatMode) {
                case GLOBAL: addGlobalMessage(line); net.sendTextPair("World", message); break;
                case GUILD: addGuildMessage(line); net.sendTextPair("*g", message); break;
                case PRIVATE: addPrivateMessage(line); net.sendTextPair(whisperTarget, message); break;
                default: addLocalMessage(line); net.sendChatLine(message); avatar.setLabel(player.getUsername(), message, 0);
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

    /** The title above the field: in the private channel the prompt for a recipient's name, or the recipient. */
    void refreshChatHintText() {
        String lang = player.getLanguage();
        if (chatMode != ChatChannel.PRIVATE) Assets.setLabelText(chatTitleLabel, "");
        else if (awaitingWhisperTarget || whisperTarget == null) Assets.setLabelText(chatTitleLabel, Assets.translate(lang, "id_name") + ":");
        else Assets.setLabelText(chatTitleLabel, Assets.translate(lang, "id_chat_with") + ": " + whisperTarget);
    }

    // Drawn by the chat widgets: hint box, field backdrop and send button.
    void refreshChatHint() {}
    void refreshChatStyle() {}
    void updateChatButton() {}

    /** The system-message column and the overlays cover the whole screen. */
    protected void refreshMessagesAt(float width, float height) {
        if (chatTable != null) chatTable.setBounds(0, 0, width, height);
    }

    protected void layoutOverlays(float width, float height) {
        if (overlayGroup != null) overlayGroup.setSize(width, height);
        if (shopGroup != null) shopGroup.setPosition((width - shopGroup.getWidth()) / 2f, (height - shopGroup.getHeight()) / 2f);
        // The menu button's highlight shows behind it while pressed.
        highlight.setBounds(menuButton.getX(), menuButton.getY(), menuButton.getWidth(), menuButton.getHeight());
    }

    // ---------- status ----------
    public void updateExperience(int level, float progress) {
        this.level = level;
        this.expProgress = progress;
        if (levelLabel != null) levelLabel.setText(String.valueOf(level));
        if (expBar != null && progress > 0) expBar.setVisible(true);
        expBarLabel.setText((int) (progress * 100) + "%");
        refitNameLabel();
    }

    public void setLevel(int level) { updateExperience(level, expProgress); }

    /** Experience and the experience the next level needs (153). */
    public void setExperience(long experience, long nextLevel) {
        updateExperience(level, nextLevel > 0 ? Math.min(1f, (float) experience / nextLevel) : 0f);
    }

    /** Health, mana and stamina with their maxima (150). */
    public void setVitals(int health, int maxHealth, int mana, int maxMana, int stamina, int maxStamina) {
        this.maxHealth = maxHealth;
        this.maxMana = maxMana;
        this.maxStamina = maxStamina;
        this.health = health;
        this.mana = mana;
        setStamina(stamina);
    }

    public void setHealth(int health) { setVitals(health, maxHealth, mana, maxMana, stamina, maxStamina); }

    public void setMana(int mana) { setVitals(health, maxHealth, mana, maxMana, stamina, maxStamina); }

    public void setStamina(int stamina) {
        this.stamina = stamina;
        healthBar.setWidth(BAR_WIDTH * fraction(health, maxHealth));
        manaBar.setWidth(BAR_WIDTH * fraction(mana, maxMana));
        staminaBar.setWidth(BAR_WIDTH * fraction(stamina, maxStamina));
        healthLabel.setText(health + "/" + maxHealth);
        manaLabel.setText(mana + "/" + maxMana);
        staminaLabel.setText(stamina + "/" + maxStamina);
    }

    private static float fraction(int value, int max) { return max > 0 ? Math.max(0f, Math.min(1f, (float) value / max)) : 0f; }

    /** The money in copper (52): 100 copper make a silver, 100 silver a gold. */
    public void setMoney(long money) {
        copperLabel.setText(String.valueOf(money % 100));
        updateSilver(money / 100 % 100);
        updateGold(money / 10000);
    }

    public void setGold(long number) {
        if (goldLabel != null) goldLabel.setText(String.valueOf(number));
    }

    public void setSilver(long number) {
        if (silverLabel != null) silverLabel.setText(String.valueOf(number));
    }

    public void updateStatus(String message) {}

    /** Half the width of the name shown centred at the top, 0 when none is shown. */
    protected float centerHalfWidth() { return nameLabel != null && nameLabel.isVisible() ? nameLabel.getPrefWidth() / 2f : 0f; }

    /** The exp bar starts right of the centred name, or anywhere (0) without one. */
    protected float expBarMinX(float screenWidth) { return centerHalfWidth() > 0f ? screenWidth / 2f + centerHalfWidth() : 0f; }

    /**
     * Fits the name, and the exp bar to the expBarCount backdrop pieces the layout counted: its
     * track and fill run from the fill's position to as far from the right end, the percentage
     * below their right end.
     */
    protected void refitNameLabel() {
        if (nameLabel != null) nameLabel.setPosition((stage.getWidth() - nameLabel.getPrefWidth()) / 2f, stage.getHeight() - 4f - nameLabel.getPrefHeight());
        float width = Math.max(1f, expBarCount) * Assets.monsterStatusBackdrop.getWidth(), track = Math.max(0f, width - 2f * expBarFrame.getX());
        expBar.setSize(width, Assets.monsterStatusBackdrop.getHeight());
        expBarBack.setBounds(expBarFrame.getX(), expBarFrame.getY(), track, 6f);
        expBarFrame.setSize(track * expProgress, 6f);
        expBarLabel.setBounds(0f, 0f, width, expBarFrame.getY());
    }

    void removeBuff(String key) {
        Container<?> buff = buffs.remove(key);
        if (buff != null) buff.remove();
        onContentChanged();
    }

    /**
     * A timer from the server (178; 179 ends it early with ms 0). With an icon it is a buff: the
     * icon over a bar that runs out; without, the cooldown of hotbar slot id, which stays disabled
     * under a shrinking bar until it ends.
     */
    public void setCooldown(int id, int ms, int iconId) {
        String key = String.valueOf(id);
        if (buffs.containsKey(key)) removeBuff(key);
        if (id >= 1 && id <= slotButtons.length && slotBars[id - 1] != null) {
            slotBars[id - 1].remove();
            slotBars[id - 1] = null;
            slotButtons[id - 1].setDisabled(false);
        }
        if (ms == 0) return;
        if (iconId != 0) {
            TimerBar bar = new TimerBar(key, this);
            bar.start(ms / 1000f, ms / 1000f, Color.GREEN, null);
            Table buff = new Table();
            buff.add(new Image(Assets.skillIconMap.get(iconId))).size(27f, 17f).row();
            buff.add(bar).size(27f, 10f);
            buffs.put(key, add(new Container<>(buff)));
            onContentChanged();
        } else if (id >= 1 && id <= slotButtons.length) {
            slotButtons[id - 1].setDisabled(true);
            slotBars[id - 1] = new ShrinkingBar(this, id - 1, Color.SKY, ms / 1000f);
            slotButtons[id - 1].addActor(slotBars[id - 1]);
        }
    }

    /** The skill slots (140): their ids, 0 for an empty slot. */
    public void setSkills(int[] ids) {
        skillIds = ids;
        showSkillPage(skillPage);
    }

    /** One skill slot (141), 0..15. */
    public void setSkill(int slot, int id) {
        skillIds[slot] = id;
        showSkillPage(skillPage);
    }

    /** The page of eight skills the ring shows (142), as the skill buttons chose it. */
    public void showSkillPage(int page) {
        skillPage = page;
        skillButtons[page].setChecked(true);
        for (int i = 0; i < slotButtons.length; i++) {
            int item = itemIds[page * 8 + i];
            int skill = skillIds[page * 8 + i];
            slotItems[i] = item;
            slotButtons[i].getStyle().imageUp = item != 0 ? itemIcon(item) : skill > 0 ? new TextureRegionDrawable(Assets.skillIcons[skill - 1]) : null;
        }
    }

    // ---------- slots, depot, popups ----------
    public void setInputLocked(boolean locked) { inputLocked = locked; }

    /** Brings the depot/shop window back up after a menu or dialog covered it. */
    public void openCraftWindow() {
        if (shopGroup != null) shopGroup.setVisible(true);
        onContentChanged();
    }

    void closeSlotPopup() {
        if (slotPopup != null) slotPopup.remove();
        slotPopup = null;
    }

    /** The take popup of an empty hotbar slot. */
    void showTakePopup(int slot, float stageX, float stageY) {
        showPopup(stageX, stageY, popupEntry(drawable(Assets.contextTake), new TakeItemClickListener(this, slot)));
    }

    /** The context popup of a hotbar slot that holds an item: use, wear, drop. */
    void useHotbarSlot(int slot, float stageX, float stageY) {
        if (itemIds[skillPage * 8 + slot - 1] == 0) return;
        showPopup(stageX, stageY, popupEntry(itemIcon(slotItems[slot - 1]), new ContextMenuListener(this, 2, slot)),
                popupEntry(drawable(Assets.contextUseEquip), new ContextMenuListener(this, 1, slot)),
                popupEntry(drawable(Assets.contextDrop), new ContextMenuListener(this, 0, slot)));
    }

    private Image popupEntry(Drawable icon, ClickListener listener) {
        Image entry = new Image(icon);
        entry.addListener(listener);
        return entry;
    }

    /** A row of entries just above the slot whose corner is at (stageX, stageY). */
    private void showPopup(float stageX, float stageY, Image... entries) {
        closeSlotPopup();
        Table popup = new Table();
        popup.setBackground(new NinePatchDrawable(Assets.contextMenuBackdrop));
        for (Image entry : entries) popup.add(entry).size(settings.getTileSize());
        popup.pack();
        popup.setPosition(stageX, stageY + settings.getTileSize() * settings.zoom);
        slotPopup = add(popup);
    }

    private static Drawable itemIcon(int item) {
        ItemSprite sprite = Assets.itemLoader.getItem(item);
        return sprite == null ? null : new TextureRegionDrawable(sprite.getFrame(0f));
    }

    /**
     * A slot's item (161), 0 for none: hotbar slots 1..16 (eight a ring page), and from 101 the
     * slots of the depot page shown, which may be locked.
     */
    public void setSlotItem(int slot, int item, boolean locked) {
        if (slot > 100) {
            depotItems[slot - 101] = item;
            slotLocked[slot - 101] = locked;
            depotButtons[slot - 101].getStyle().imageUp = item != 0 ? itemIcon(item) : null;
            depotButtons[slot - 101].setColor(locked ? Color.DARK_GRAY : Color.WHITE);
        } else {
            itemIds[slot - 1] = item;
            showSkillPage(skillPage);
        }
    }

    /**
     * The depot (162): the page shown, flags (1 the depot is open, 2 an item lies here to be taken)
     * and the slots of a page. A page answer ends the page request in flight.
     */
    public void setDepot(int page, int flags, int slots) {
        if (depotButtons.length == 0) buildDepot(slots);
        depotPage = page;
        pageRequested = false;
        slotUsable = (flags & 2) != 0;
        depotPageLabel.setText("Depot " + (page + 1));
        shopGroup.setVisible((flags & 1) != 0);
        onContentChanged();
    }

    /**
     * The depot window, centred over the board: its slots, four a row, which take an item by tap
     * or by a drag onto the hotbar and store one dragged onto them; then previous page, close and
     * next page.
     */
    private void buildDepot(int slots) {
        Table depot = new Table();
        depot.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        depotPageLabel = UiUtils.createLabel("", Color.WHITE, false, Align.center);
        depot.add(depotPageLabel).colspan(4).pad(8f).row();
        depotItems = new int[slots];
        slotLocked = new boolean[slots];
        depotButtons = new ImageButton[slots];
        for (int i = 0; i < slots; i++) {
            depotButtons[i] = button(Assets.gridBackgroundIdle, Assets.gridBackgroundActive, null);
            depotButtons[i].addListener(new DepotTakeListener(this, i));
            dragAndDrop.addSource(new ItemDragSource(this, depotButtons[i], i, i + 1));
            dragAndDrop.addTarget(new DepotStoreDropTarget(this, depotButtons[i], i, i + 1));
            depot.add(depotButtons[i]).size(settings.getTileSize()).pad(2f);
            if (i % 4 == 3) depot.row();
        }
        Table previous = textButton("<"), close = textButton("Close"), next = textButton(">");
        previous.addListener(new PrevPageListener(this));
        next.addListener(new NextPageListener(this));
        close.addListener(new ClickListener() {
            @Override public void clicked(InputEvent event, float x, float y) {
                shopGroup.setVisible(false);
                onContentChanged();
            }
        });
        Table bar = new Table();
        bar.add(previous);
        bar.add(close).pad(0f, 8f, 0f, 8f);
        bar.add(next);
        depot.row();
        depot.add(bar).colspan(4).pad(6f, 8f, 8f, 8f);
        depot.pack();
        shopGroup = add(depot);
    }

    private static Table textButton(String text) {
        Table button = new Table();
        button.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        button.add(UiUtils.createLabel(text, Color.WHITE, false, Align.center)).pad(6f, 12f, 6f, 12f);
        button.setTouchable(Touchable.enabled);
        return button;
    }

    boolean isSlotUsable() { return slotUsable; }

    /** First free, unlocked depot slot (1-based), 0 when the depot is full. */
    int firstFreeSlot() {
        for (int i = 0; i < depotItems.length; i++) if (depotItems[i] == 0 && !slotLocked[i]) return i + 1;
        return 0;
    }

    /** First hotbar slot (1-based) with neither item nor skill, 0 when the hotbar is full. */
    int firstEmptyHotbarSlot() {
        for (int i = 0; i < slotItems.length; i++) if (slotItems[i] == 0 && skillIds[skillPage * 8 + i] == 0) return i + 1;
        return 0;
    }

    public void onBoardTouched() { closeSlotPopup(); }

    /** The D-pad hands its step codes (100..103) to the board's owner. */
    public void setStepListener(Consumer<Byte> listener) { stepListener = listener; }

    // Looked up by item name once the item names reach the HUD.
    public void useItem(String name) {}

    public void setTradeDetails(String title, int kind, int flags, int count, int[] ids, int[] quantities) {}

    public void setTradeList(String title, int[] ids, String[] names, boolean[] owned, int[] levels, boolean[] favourites) {
        if (recipePanel != null) recipePanel.showShelves(title, ids, names, owned, levels, favourites);
    }

    public void setTradeListWithHeader(String name, int drinkId, String description, boolean canBrew, String notes,
                                       int[] ingrIds, String[] ingrNames, int[] stock, int[] required, boolean isFav) {
        shownRecipe = drinkId;
        if (recipePanel != null) recipePanel.showBrewDialog(name, drinkId, description, canBrew, notes, ingrIds, ingrNames, stock, required, isFav);
    }

    // ---------- minimap ----------
    /** The reported cell of a minimap tap goes to the board's owner. */
    public void setTileListener(Consumer<CellPos> listener) { tileListener = listener; }

    /** Centres the minimap on the player, on the given floor. */
    public void centerMap(int floor) {
        viewZ = floor;
        viewX = player.getPosX();
        viewY = player.getPosY();
        refreshMinimap();
    }

    /** Draws mapCells around viewX/viewY on floor viewZ, a pixel a cell, the selected cell in white. */
    void refreshMinimap() {
        int size = minimapZoom * 2 + 1;
        Pixmap map = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                CellPos cell = new CellPos(viewX - minimapZoom + x, viewY - minimapZoom + y, viewZ);
                Integer id = mapCells.get(cell);
                if (cell.equals(selectedTile)) map.drawPixel(x, y, 0xFFFFFFFF);
                else if (id != null) map.drawPixel(x, y, tileColour(id));
            }
        }
        if (minimapTexture != null) minimapTexture.dispose();
        minimapTexture = new Texture(map);
        map.dispose();
        minimapImage.setDrawable(new TextureRegionDrawable(new TextureRegion(minimapTexture)));
    }

    /** A tile's minimap colour: the centre pixel of its first frame (RGBA8888). */
    private int tileColour(int id) {
        Integer colour = tileColours.get(id);
        if (colour == null) {
            colour = 0;
            TileSprite sprite = Assets.tileLoader.getSprite(id);
            TextureRegion region = sprite == null ? null : sprite.regionAt(0f);
            if (region != null) {
                TextureData data = region.getTexture().getTextureData();
                if (!data.isPrepared()) data.prepare();
                Pixmap pixels = data.consumePixmap();
                colour = pixels.getPixel(region.getRegionX() + region.getRegionWidth() / 2, region.getRegionY() + region.getRegionHeight() / 2);
                if (data.disposePixmap()) pixels.dispose();
            }
            tileColours.put(id, colour);
        }
        return colour;
    }

    void setMinimapZoom(int zoom) {
        minimapZoom = zoom;
        refreshMinimap();
    }

    /**
     * The cell under (x, y) on the minimap content, which shows minimapZoom cells each side of the
     * view centre, scaled to its width and centred (y grows upward, map rows downward).
     */
    CellPos tileAt(float x, float y) {
        float w = minimapContent.getWidth(), h = minimapContent.getHeight(), cell = w / (minimapZoom * 2 + 1);
        if (x < 0 || y < 0 || x >= w || y >= h) return null;
        return new CellPos(viewX + Math.round((x - w / 2f) / cell), viewY + Math.round((h / 2f - y) / cell), viewZ);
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
