/*
 * Builds a centred modal panel on a given layer with two views: a scrollable grid of recipes
 * filtered by tier tiles, and a brew detail dialog listing ingredients and action buttons.
 * showShelves stores parallel arrays indexed alike, and rebuild regenerates the whole grid from
 * them and selectedTier. A tier tile click sets selectedTier and calls rebuild again. Both views
 * clear and refill one lazily created content table, size it from the stage, and centre it with
 * layoutPanel. Clicks reach the game through PanelListener via small listener classes that hold
 * the panel.
 */
package dorvabex.game.ui;

import app.ui.Assets;
import app.ui.ItemSprite;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

public class RecipePanel {

    /**
     * Shared by every panel and created on first use. The scroll bar drawables tint this one white
     * pixel instead of using art.
     */
    private static Texture whitePixelTexture;

    private static Texture whitePixel() {
        if (whitePixelTexture == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.WHITE);
            pm.fill();
            whitePixelTexture = new Texture(pm);
            pm.dispose();
        }
        return whitePixelTexture;
    }

    private final Stage stage;
    private final Group layer;
    final PanelListener listener;

    /**
     * Stays null until the first build; ensureBuilt treats null as "not built yet". Once built, it
     * is sized to cover the whole stage.
     */
    private Group root;
    private Table content;
    private Label titleLabel;

    /**
     * Set by both show methods and cleared by hide; exposed through isOpen.
     */
    private boolean open = false;

    private String title;
    /**
     * Parallel arrays: entry i of each describes the same recipe. ids, names and owned are read at
     * every index below ids.length. levels and favourites are bounds-checked in matchesFilter, so
     * they may be shorter or null.
     */
    private int[] ids;
    private String[] names;
    private boolean[] owned;
    private int[] levels;
    private boolean[] favourites;
    /**
     * Package-visible so TierClickListener can set it before calling rebuild.
     */
    int selectedTier = -1; // -2=Favourites, -1=All, 0..2=brew levels
    /**
     * The order here is the left-to-right order of the filter tiles.
     */
    private static final int[] TIERS = { -2, -1, 0, 1, 2 };

    /**
     * Tier -1 accepts every recipe. Tier -2 needs favourites[i] to be true. Any other tier
     * compares against levels[i], so tier 1 keeps only recipes whose level is 1. A missing or
     * short array yields false.
     */
    private boolean matchesFilter(int i, int tier) {
        if (tier == -1) return true;
        if (tier == -2) return favourites != null && i < favourites.length && favourites[i];
        return levels != null && i < levels.length && levels[i] == tier;
    }

    public RecipePanel(Stage stage, Group layer, PanelListener listener) {
        this.stage = stage;
        this.layer = layer;
        this.listener = listener;
    }

    public boolean isOpen() { return open; }

    /**
     * A mobile platform, or a window taller than it is wide, both count as phone. A 1080x1920
     * desktop window therefore gets the phone sizing.
     */
    private boolean isPhoneLayout() {
        return Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS
                || Gdx.graphics.getHeight() > Gdx.graphics.getWidth();
    }

    /**
     * Scales base by panel width relative to 620, clamped to the range 0.85 to 2.6. For example,
     * panelW 700 gives a factor of about 1.13, while panelW 1700 would give 2.74 and is clamped to
     * 2.6.
     */
    private static float scale(float panelW, float base) {
        return base * Math.max(0.85f, Math.min(2.6f, panelW / 620f));
    }

    /**
     * A null text becomes an empty label. Each label gets its own style built from the current
     * font and the given colour.
     */
    private Label makeLabel(String text, Color color, float scale) {
        Label l = new Label(text == null ? "" : text, new LabelStyle(Assets.currentFont, color));
        l.setFontScale(scale);
        l.setAlignment(Align.center);
        return l;
    }

    /**
     * Uses the first animation frame of the item's sprite. It returns null when the loader has no
     * sprite, and callers then draw a placeholder label instead.
     */
    private TextureRegion iconRegion(int id) {
        ItemSprite sprite = Assets.itemLoader.getItem(id);
        return sprite == null ? null : sprite.getFrame(0f);
    }

    /**
     * Only the vertical bar is styled: a faint dark track and an opaque tan knob, both 5 wide. The
     * bar always shows, to the right of the content.
     */
    private ScrollPane wrapInScroll(Table inner) {
        ScrollPane.ScrollPaneStyle st = new ScrollPane.ScrollPaneStyle();
        TextureRegionDrawable white = new TextureRegionDrawable(new TextureRegion(whitePixel()));
        Drawable track = white.tint(new Color(0f, 0f, 0f, 0.22f));
        Drawable knob = white.tint(new Color(0.62f, 0.55f, 0.38f, 0.95f));
        track.setMinWidth(5f); track.setMinHeight(5f);
        knob.setMinWidth(5f); knob.setMinHeight(25f);
        st.vScroll = track;
        st.vScrollKnob = knob;
        ScrollPane sp = new ScrollPane(inner, st);
        sp.setFadeScrollBars(false);
        sp.setScrollbarsOnTop(false);
        sp.setScrollBarPositions(false, true); // bar at the RIGHT edge, not overlapping text
        // The list is scrolled only vertically.
        sp.setScrollingDisabled(true, false);
        sp.setOverscroll(false, false);
        sp.setFlickScroll(true);
        return sp;
    }

    /**
     * Builds the root and content once and adds them to the layer. Later calls reuse them, and
     * every view clears content before filling it.
     */
    private void ensureBuilt() {
        if (root != null) return;
        root = new Group();
        content = new Table();
        content.setBackground(new NinePatchDrawable(Assets.mainMenuBackdrop));
        root.addActor(content);
        layer.addActor(root);
    }

    /**
     * Centres content on the stage; for example, a 700x576 panel on a 1280x720 stage is placed at
     * (290, 72). The root is also brought to the front of its layer.
     */
    private void layoutPanel(float width, float height) {
        content.setSize(width, height);
        content.setPosition((stage.getWidth() - width) / 2f, (stage.getHeight() - height) / 2f);
        root.setSize(stage.getWidth(), stage.getHeight());
        root.setVisible(true);
        root.toFront();
    }

    // ── Shelves ──────────────────────────────────────────────────────────
    public void showShelves(String title, int[] ids, String[] names, boolean[] owned, int[] levels, boolean[] favourites) {
        // The arrays are kept by reference, and each rebuild reads them again.
        this.title = title;
        this.ids = ids;
        this.names = names;
        this.owned = owned;
        this.levels = levels;
        this.favourites = favourites;
        // If the favourites filter is active but no favourites remain, the filter falls back to
        // All so the grid is not empty.
        if (selectedTier == -2 && countMatching(-2) == 0) selectedTier = -1;
        rebuild();
    }

    /**
     * Returns 0 when no arrays have been given yet. Otherwise it counts indices that pass
     * matchesFilter for the tier.
     */
    private int countMatching(int tier) {
        if (ids == null) return 0;
        int n = 0;
        for (int i = 0; i < ids.length; i++) if (matchesFilter(i, tier)) n++;
        return n;
    }

    /**
     * Regenerates the whole shelf view from the stored arrays and selectedTier. The loops below
     * read ids.length directly, so showShelves must have stored non-null arrays first.
     */
    final void rebuild() {
        ensureBuilt();
        content.clear();
        open = true;

        String title = this.title;
        int[] ids = this.ids;
        String[] names = this.names;
        boolean[] owned = this.owned;

        int[] levels = this.levels;
        int total = countMatching(selectedTier);

        float sw = stage.getWidth(), sh = stage.getHeight();
        // Phones use 85% of the width and 80% of the height. Desktop caps these at 700 and 800, so
        // a 1280x720 stage gets a 700x576 panel.
        float w = isPhoneLayout() ? sw * 0.85f : Math.min(sw * 0.85f, 700f);
        float h = isPhoneLayout() ? sh * 0.80f : Math.min(sh * 0.80f, 800f);
        boolean phone = isPhoneLayout();
        // Subtracts 30 for padding and 5 more. When the scroll pane's width is set below, 5 plus 6
        // is added back.
        float listViewportW = w - 30f - 5f;
        // Wide panel: smaller, denser grid cells (far more items per row).
        int cols = Math.max(2, Math.min(12, Math.round(listViewportW / (phone ? 158f : 104f))));
        float cellW = listViewportW / cols;
        float icon = cellW * 0.56f;
        // With w 700, this is 0.66 times 1.13, about 0.745, times 34, giving about 25.3. rowH is
        // then about 101.4.
        float labelH = scale(w, 0.66f) * 34f;
        float rowH = icon + labelH + 14f;
        // Rows round up, so 13 recipes in 6 columns need 3 rows. At least one row is counted even
        // when nothing matches.
        int rows = Math.max(1, (total + cols - 1) / cols);

        titleLabel = makeLabel(title, Color.WHITE, scale(w, 1.05f));
        titleLabel.setWrap(true);
        // Spans every grid column so the title can use the full panel width.
        content.add(titleLabel).colspan(cols).width(w - 28f).padTop(10f).padBottom(4f).row();

        // Filter tiles (favourites, all, each brew level) — selecting one shows only the matching recipes.
        Table tiersRow = new Table();
        // For each tier, count its recipes and take the first matching id as the tile's icon. With
        // no match, the tile shows a glyph instead.
        for (int ti = 0; ti < TIERS.length; ti++) {
            int T = TIERS[ti];
            boolean selected = (selectedTier == T);
            int count = 0;
            int rep = -1;
            for (int i = 0; i < ids.length; i++) if (matchesFilter(i, T)) { if (rep < 0) rep = ids[i]; count++; }
            // Divides by 5.4 rather than 5, leaving room for the tiles' padding.
            float tileW = (w - 34f) / 5.4f;
            float tileIcon = tileW * 0.54f;
            Table tc = new Table();
            tc.setBackground(selected ? Assets.gridBackgroundActive : Assets.gridBackgroundIdle);
            tc.pad(2f);
            TextureRegion r = rep >= 0 ? iconRegion(rep) : null;
            if (r != null) {
                Image im = new Image(new TextureRegionDrawable(r));
                im.setScaling(Scaling.fit);
                // Dims unselected tiles so the active filter stands out.
                if (!selected) im.setColor(1f, 1f, 1f, 0.50f);
                tc.add(im).size(tileIcon).pad(4f).row();
            } else {
                // With no matching recipe, the favourites tile shows a gold "+" and any other tile
                // shows a grey "?".
                tc.add(makeLabel(T == -2 ? "+" : "?", T == -2 ? new Color(1f, 0.84f, 0.35f, 1f) : Color.GRAY, scale(w, 1.4f))).size(tileIcon).pad(4f).row();
            }
            tc.add(makeLabel(String.valueOf(count), selected ? Color.WHITE : Color.GRAY, scale(w, 0.72f))).padBottom(2f);
            tc.setTouchable(Touchable.enabled);
            // Each tile carries its own tier value, which the listener stores in selectedTier
            // before rebuilding.
            tc.addListener(new TierClickListener(this, T));
            tiersRow.add(tc).width(tileW).pad(3f);
        }
        content.add(tiersRow).colspan(cols).padBottom(6f).row();

        // The shelves live in a GRID INSIDE A VERTICAL SCROLL PANE — swipe/drag up and
        // down to reach them all.
        Table shelvesTable = new Table();
        // The first tile is packed to measure its real height. That height plus padding becomes
        // the row pitch used to size the viewport.
        float itemTileH = 0f;
        int shown = 0;
        for (int i = 0; i < ids.length; i++) {
            if (!matchesFilter(i, selectedTier)) continue;
            // fi is the index into the full arrays, not the tile's position in the filtered grid.
            // onSelect therefore receives the same index the caller's arrays use.
            final int fi = i;
            Table it = new Table();
            it.setBackground(Assets.gridBackgroundIdle);
            it.pad(2f);
            TextureRegion r = iconRegion(ids[i]);
            if (r != null) {
                Image img = new Image(new TextureRegionDrawable(r));
                img.setScaling(Scaling.fit);
                // Recipes the player does not own have their icon faded to 72% alpha.
                if (!owned[i]) img.setColor(1f, 1f, 1f, 0.72f);
                it.add(img).size(icon).pad(3f).row();
            } else {
                it.add(makeLabel("?", Color.GRAY, scale(w, 0.9f))).size(icon).pad(3f).row();
            }
            // A "+ " prefix on the name marks a favourite, matching the favourites tile glyph.
            String nm = (favourites != null && i < favourites.length && favourites[i]) ? "+ " + names[i] : names[i];
            Label nameLbl = makeLabel(nm, Color.WHITE, scale(w, 0.66f));
            nameLbl.setWrap(true);
            nameLbl.setEllipsis(true);
            it.add(nameLbl).width(cellW - 12f).height(labelH).padBottom(2f);
            it.setTouchable(Touchable.enabled);
            it.addListener(new SelectClickListener(this, fi));
            shelvesTable.add(it).width(cellW - 6f).pad(3f);
            if (itemTileH == 0f) { it.pack(); itemTileH = it.getPrefHeight() + 6f; }
            shown++;
            // Start a new table row after every cols tiles.
            if (shown % cols == 0) shelvesTable.row();
        }
        if (shown == 0) {
            shelvesTable.add(makeLabel("Nothing on this shelf.", Color.LIGHT_GRAY, 0.85f)).pad(24f);
        }
        ScrollPane shelvesScroll = wrapInScroll(shelvesTable);

        // Size the viewport and RESERVE the rest of the panel for any banner / close
        // button so they never overlap the scrollable shelves.
        tiersRow.pack();
        // Reserves a fixed 168, plus the tier row's height, plus a scaled 16, for the title, the
        // scroll hint and the close button around the list.
        float chromeH = 168f + tiersRow.getPrefHeight() + scale(w, 16f);
        float rowPitch = (itemTileH > 0f ? itemTileH : rowH + 6f);
        float contentNeed = rows * rowPitch + 10f;
        // The viewport shows at least 1.6 rows and otherwise fits the content, up to the space
        // left after chromeH. For example, 3 rows at pitch 107 need 331; with h 576 and chromeH
        // 286, the viewport is min(331, 290), which is 290.
        float viewportH = Math.max(rowPitch * 1.6f, Math.min(contentNeed, h - chromeH));
        content.add(shelvesScroll).colspan(cols).width(listViewportW + 5f + 6f).height(viewportH).row();
        // Gives the list scroll focus so the mouse wheel scrolls it without hovering first.
        stage.setScrollFocus(shelvesScroll);

        // The hint appears only when the rows do not fit; in the example above, 331 is greater
        // than 290.
        if (contentNeed > viewportH) {
            content.add(makeLabel(total + " recipes — scroll for more", Color.LIGHT_GRAY, scale(w, 0.66f))).colspan(cols).width(w - 28f).padTop(2f).row();
        }

        Table closeBtn = new Table();
        closeBtn.add(makeButton(w, "Close", Color.WHITE)).pad(10f);
        closeBtn.setTouchable(Touchable.enabled);
        closeBtn.addListener(new CloseClickListener(this));
        content.add(closeBtn).colspan(cols).padBottom(10f).row();

        // The panel height is the viewport plus the reserved chrome, capped at the panel's maximum
        // height.
        float contentH = Math.min(viewportH + chromeH, h);
        layoutPanel(w, contentH);
    }

    // ── Brew detail dialog ───────────────────────────────────────────────
    public void showBrewDialog(String name, int drinkId, String description,
                                boolean canBrew, String notes,
                                int[] ingrIds, String[] ingrNames, int[] stock, int[] required, boolean isFav) {
        // The ingredient arrays are parallel. stock, required and ingrNames are read at every
        // index below ingrIds.length.
        ensureBuilt();
        content.clear();
        open = true;

        float sw = stage.getWidth(), sh = stage.getHeight();
        float w = isPhoneLayout() ? sw * 0.85f : Math.min(sw * 0.85f, 700f);
        float h = isPhoneLayout() ? sh * 0.80f : Math.min(sh * 0.80f, 800f);

        // Leaves 40 for the panel's horizontal padding.
        float usableW = w - 40f;
        Label nameLbl = makeLabel(name, Color.WHITE, scale(w, 1.05f));
        nameLbl.setWrap(true);
        content.add(nameLbl).width(usableW).padTop(10f).row();

        TextureRegion drinkIcon = iconRegion(drinkId);
        if (drinkIcon != null) {
            Image img = new Image(new TextureRegionDrawable(drinkIcon));
            img.setScaling(Scaling.fit);
            // The drink icon takes 30% of the panel width, capped at 190.
            float sz = Math.min(w * 0.30f, 190f);
            content.add(img).size(sz).padTop(10f).padBottom(6f).row();
        }

        Label descLbl = makeLabel(description, Color.WHITE, scale(w, 1.05f));
        descLbl.setWrap(true);
        content.add(descLbl).width(usableW).padBottom(10f).row();

        Table ingrTable = new Table();
        for (int i = 0; i < ingrIds.length; i++) {
            TextureRegion ing = iconRegion(ingrIds[i]);
            if (ing != null) {
                Image img = new Image(new TextureRegionDrawable(ing));
                img.setScaling(Scaling.fit);
                ingrTable.add(img).size(Math.min(w * 0.085f, 64f)).pad(6f);
            } else {
                // An unknown ingredient gets a blank cell of the icon's size, so the name and
                // amount columns stay aligned.
                ingrTable.add(makeLabel(" ", Color.GRAY, 0.9f)).size(Math.min(w * 0.085f, 64f)).pad(6f);
            }
            // For example, stock 3 and required 5 is not enough, so the name is tinted pink and "3
            // / 5" is shown red; 5 / 5 shows green.
            boolean enough = stock[i] >= required[i];
            Label nm = makeLabel(ingrNames[i], enough ? Color.WHITE : new Color(1f, 0.78f, 0.72f, 1f), scale(w, 0.82f));
            nm.setAlignment(Align.left);
            nm.setWrap(true);
            ingrTable.add(nm).width(usableW * 0.5f).padLeft(8f).left();
            Label amt = makeLabel(stock[i] + " / " + required[i], enough ? new Color(0.45f, 0.95f, 0.45f, 1f) : new Color(1f, 0.45f, 0.40f, 1f), scale(w, 0.90f));
            amt.setAlignment(Align.right);
            ingrTable.add(amt).width(usableW * 0.26f).padRight(10f).right();
            ingrTable.row();
        }
        ScrollPane ingrScroll = wrapInScroll(ingrTable);
        float rowH = Math.min(w * 0.085f, 64f) + 14f;
        // The viewport shows at least two rows and at most 42% of the panel height. With w 700,
        // rowH is 73.5, so four ingredients need 304 but are capped at about 241.9.
        float viewportH = Math.max(rowH * 2f, Math.min(ingrIds.length * rowH + 10f, h * 0.42f));
        content.add(ingrScroll).width(usableW + 16f).height(viewportH).row();
        stage.setScrollFocus(ingrScroll);

        if (notes != null && !notes.isEmpty()) {
            Label notesLbl = makeLabel(notes, new Color(1f, 0.45f, 0.40f, 1f), scale(w, 0.78f));
            content.add(notesLbl).width(usableW).padTop(6f).row();
        }

        Table buttonRow = new Table();
        Table brewBtn = makeButton(w, "Brew", canBrew ? new Color(0.45f, 0.95f, 0.45f, 1f) : Color.GRAY);
        // When brewing is not possible, the grey button gets no listener, so clicking it does
        // nothing.
        if (canBrew) brewBtn.addListener(new BrewClickListener(this));
        Table backBtn = makeButton(w, "Back", Color.WHITE);
        backBtn.addListener(new BackClickListener(this));
        boolean phone = isPhoneLayout();
        // Phones show only the sign, to keep the three buttons on one row.
        String favLabel = isFav ? (phone ? "-" : "- Favourite") : (phone ? "+" : "+ Favourite");
        Table favBtn = makeButton(w, favLabel, isFav ? new Color(1f, 0.84f, 0.35f, 1f) : Color.LIGHT_GRAY);
        favBtn.addListener(new FavouriteClickListener(this));
        buttonRow.add(brewBtn).pad(6f);
        buttonRow.add(favBtn).pad(6f);
        buttonRow.add(backBtn).pad(6f);
        content.add(buttonRow).padTop(6f).padBottom(10f).row();

        // Estimates the height as the ingredient viewport, plus room for the drink icon, plus a
        // scaled 190 for the text and buttons, capped at h. The icon room is counted even when no
        // icon is shown.
        float contentH = Math.min(viewportH + Math.min(w * 0.30f, 190f) + scale(w, 190f), h);
        layoutPanel(w, contentH);
    }

    /**
     * Padding grows with the panel but has floors. At width 700, the vertical padding is max(10,
     * 12.6) and the horizontal padding is max(20, 28).
     */
    private Table makeButton(float panelW, String text, Color color) {
        float pv = Math.max(10f, panelW * 0.018f);
        float ph = Math.max(20f, panelW * 0.04f);
        Table b = new Table();
        b.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        b.add(makeLabel(text, color, scale(panelW, 0.86f))).pad(pv, ph, pv, ph);
        b.setTouchable(Touchable.enabled);
        return b;
    }

    /**
     * Hides the panel but keeps the built root and the stored arrays, so a later rebuild or show
     * reuses them.
     */
    public void hide() {
        open = false;
        if (root != null) root.setVisible(false);
        if (content != null) content.clear();
    }
}
