/*
 * Builds MenuScreen and DialogScreen instances for the options menu, the keybind list, the
 * resolution picker and the character-delete confirmation. Each factory reads the current language
 * from settings and translates its labels, falling back to English text where a translation comes
 * back null. Setting changes are wrapped in ActionItem, ToggleItem or ItemCallbacks lambdas.
 * Navigation works by rebuilding: entries that change state or go back call app.setScreen with a
 * freshly created screen, so the labels show current values. The options screen passes its Back
 * and Save entries and two volume sliders as footer buttons, which MenuScreen then sorts by title
 * and type.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Align;
import dorvabex.game.dialog.KeyPromptOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides factory methods for building the options, keybind, resolution
 * and delete-confirmation screens.
 */
public class OptionsMenus {
    /**
     * Creates the options menu.
     *
     * @param app the main game instance
     * @return the options menu screen
     */
    public static MenuScreen createOptionsScreen(MainGame app) {
        String lang = app.getSettings().getLanguage();
        List<ActionItem> items = new java.util.ArrayList<>();

        String showFps = Assets.translate(lang, "id_show_fps");
        if (showFps == null) showFps = "Show FPS";
        // This toggle changes only the in-memory setting; it is persisted when Save, or another
        // entry that saves settings, runs later.
        items.add(new ToggleItem(showFps, app.settings.isShowFps(), v -> app.settings.setShowFps(v)));

        String circBars = Assets.translate(lang, "id_circular_bars");
        if (circBars == null) circBars = "Circular HP/MP Bar";
        // Each of these three toggles saves settings as soon as it flips, so the change is kept
        // even if the user leaves through Back, which does not save.
        items.add(new ToggleItem(circBars, app.settings.isCircularBars(), v -> {
            app.settings.setCircularBars(v);
            SettingsManager.saveSettings(app.settings);
        }));

        String questInd = Assets.translate(lang, "id_quest_indicator");
        if (questInd == null) questInd = "Quest Indicator";
        items.add(new ToggleItem(questInd, app.settings.isQuestIndicator(), v -> {
            app.settings.setQuestIndicator(v);
            SettingsManager.saveSettings(app.settings);
        }));

        String showLevels = Assets.translate(lang, "id_show_creature_levels");
        if (showLevels == null) showLevels = "Show Creature Levels";
        items.add(new ToggleItem(showLevels, app.settings.isShowCreatureLevels(), v -> {
            app.settings.setShowCreatureLevels(v);
            SettingsManager.saveSettings(app.settings);
        }));

        // Rotation / layout options are only offered on mobile devices (Android/iOS)
        final boolean mobile = Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS;
        // The same mobile flag also chooses between the portrait and landscape resolution presets
        // further down.
        if (mobile) {
            String landscape = Assets.translate(lang, "id_landscape_mode");
            if (landscape == null) landscape = "Landscape Mode";
            items.add(new ToggleItem(landscape, app.settings.isLandscapeMode(), v -> {
                app.settings.setLandscapeMode(v);
                app.runPendingTask();
            }));

            items.add(new ToggleItem("HUD on Right (Landscape)", app.settings.isHudOnRight(), v -> {
                app.settings.setHudOnRight(v);
                SettingsManager.saveSettings(app.settings);
                // The resize is posted to run after this listener returns and calls resize on
                // whatever screen is current, using the window's size, so that screen can lay out
                // again with the new setting.
                Gdx.app.postRunnable(() -> { if (app.getScreen() != null) app.getScreen().resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); });
            }));

            items.add(new ToggleItem("Joystick Outside HUD (Landscape)", app.settings.isJoystickOutsideHud(), v -> {
                app.settings.setJoystickOutsideHud(v);
                SettingsManager.saveSettings(app.settings);
                Gdx.app.postRunnable(() -> { if (app.getScreen() != null) app.getScreen().resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()); });
            }));
        }

        String controls = Assets.translate(lang, "id_controls_keybinds");
        if (controls == null) controls = "Controls / Keybinds";
        // The keybind screen's Back entry builds a new options screen, so any values changed there
        // show up on return.
        items.add(new ActionItem(controls, () -> app.setScreen(createKeybindScreen(app))));

        // Region picker entry: simple cycle button showing current region
        {
            RegionRouter.listRegions();
            String current = app.settings.getRegion();
            // The label shows the normalized form of the stored region, while the cycling below
            // looks up the raw stored value.
            String regionName = RegionRouter.normalizeRegion(current);
            items.add(new ActionItem("Region: " + regionName, () -> {
                // cycle to next region and refresh menu
                java.util.List<String> all = RegionRouter.listRegions();
                String cur = app.settings.getRegion();
                int idx = all.indexOf(cur);
                // Cycling example: with regions [A, B, C], a stored B (index 1) moves to C, C
                // (index 2) wraps to A, and a region not found in the list (index -1) starts at A.
                // listRegions must not be empty, because its size is the modulo divisor.
                idx = (idx < 0 ? 0 : idx + 1) % all.size();
                app.settings.setRegion(all.get(idx));
                app.setScreen(createOptionsScreen(app));
            }));
        }

        // Resolution presets, depending on the platform
        List<ResolutionOption> resolutionOptions = new java.util.ArrayList<>();
        // Mobile presets are taller than wide and desktop presets are wider than tall; the second
        // argument is the tier stored when a preset is applied.
        if (mobile) {
            resolutionOptions.add(new ResolutionOption(new Vector2(360, 640), 32));
            resolutionOptions.add(new ResolutionOption(new Vector2(720, 1280), 64));
        } else {
            resolutionOptions.add(new ResolutionOption(new Vector2(640, 360), 64));
            resolutionOptions.add(new ResolutionOption(new Vector2(1368, 818), 64));
            resolutionOptions.add(new ResolutionOption(new Vector2(1468, 918), 64));
        }
        items.add(new ResolutionItem(app, resolutionOptions));

        // MenuScreen treats the entry whose title equals the translated "id_back" as the header
        // back button, the two ItemCallbacks as slider rows (range 0 to 1, step 0.01, last lambda
        // saves) and Save as a footer button drawn in ghost style.
        List<ActionItem> footerButtons = Arrays.asList(
            new ActionItem(Assets.translate(lang, "id_back"), () -> app.setScreen(new AccountListScreen(app))),
            new ItemCallbacks(Assets.translate(lang, "id_sound_effect_volume"), 0f, 1f, 0.01f,
                () -> app.settings.getSoundEffectVolume(),
                v -> {
                    // The setter stores the value and applies it to SoundManager at once; writing
                    // it to disk is left to the separate save callback.
                    app.settings.setSoundEffectVolume(v);
                    SoundManager.setSoundVolume(v);
                },
                () -> SettingsManager.saveSettings(app.settings)),
            new ItemCallbacks(Assets.translate(lang, "id_ambient_volume"), 0f, 1f, 0.01f,
                () -> app.settings.getAmbientVolume(),
                v -> {
                    // Ambient volume is applied through SoundManager's music volume.
                    app.settings.setAmbientVolume(v);
                    SoundManager.setMusicVolume(v);
                },
                () -> SettingsManager.saveSettings(app.settings)),
            new ActionItem(Assets.translate(lang, "id_save"), () -> { SettingsManager.saveSettings(app.settings); app.setScreen(new AccountListScreen(app)); })
        );

        // The empty subtitle makes MenuScreen skip the subtitle row.
        return new MenuScreen(
            app,
            Assets.translate(lang, "id_options"),
            "",
            items,
            footerButtons,
            Align.left
        );
    }

    /**
     * Creates a keybind remapping screen.
     */
    public static MenuScreen createKeybindScreen(MainGame app) {
        String lang = app.getSettings().getLanguage();
        List<ActionItem> items = new ArrayList<>();
        // One entry per KeyAction, labelled as "<name>: [<key>]"; the name is the translated
        // action label or, when that is null, the action's display name.
        for (KeyAction action : KeyAction.values()) {
            String actionLabel = Assets.translate(lang, "id_action_" + action.name().toLowerCase());
            if (actionLabel == null) actionLabel = action.getDisplayName();
            final String text = actionLabel + ": [" + KeyBindings.getKeyName(action) + "]";
            items.add(new ActionItem(text, () -> {
                Stage stage = null;
                // The overlay attaches to the stage of whichever screen is current at click time;
                // if that screen is not a MenuScreen, the click does nothing.
                if (app.getScreen() instanceof MenuScreen) {
                    stage = ((MenuScreen)app.getScreen()).getStage();
                }
                if (stage != null) {
                    // The callback given to the overlay rebuilds the keybind screen, so the labels
                    // show the bindings as they are after the prompt.
                    new KeyPromptOverlay(stage, action, () -> app.setScreen(createKeybindScreen(app)));
                }
            }));
        }
        String reset = Assets.translate(lang, "id_reset_defaults");
        if (reset == null) reset = "Reset Defaults";
        // After the defaults are restored, the screen is rebuilt so that every label shows its
        // reset key.
        items.add(new ActionItem(reset, () -> { KeyBindings.resetDefaults(); app.setScreen(createKeybindScreen(app)); }));
        
        // Back returns to a newly built options screen rather than to the instance that opened
        // this one.
        List<ActionItem> footerButtons = Collections.singletonList(
            new ActionItem(Assets.translate(lang, "id_back"), () -> app.setScreen(createOptionsScreen(app)))
        );
        String title = Assets.translate(lang, "id_controls_keybinds");
        if (title == null) title = "Controls";
        
        return new MenuScreen(app, title, "Select action to rebind", items, footerButtons, Align.left);
    }

    /**
     * Creates the resolution selection screen. Presents the given
     * resolution presets plus Recommended and Full Screen entries. Upon
     * selection the window is resized to the chosen resolution, the
     * settings are saved and assets are reloaded when the tier changes.
     *
     * @param app the main game instance
     * @param resolutionOptions a list of resolution options to display
     * @return the resolution menu screen
     */
    public static MenuScreen createResolutionScreen(MainGame app, List<ResolutionOption> resolutionOptions) {
        String lang = app.getSettings().getLanguage();
        List<ActionItem> items = new ArrayList<>();
        // One entry per supplied preset
        for (ResolutionOption opt: resolutionOptions) {
            // Preset sizes are truncated to int and copied into finals, so each lambda keeps its
            // own preset's width, height and tier.
            final int w = (int) opt.size.x;
            final int h = (int) opt.size.y;
            final int t = opt.tier;
            items.add(new ActionItem(w + " x " + h, () -> {
                // The old tier is read before setTier overwrites it, so the check further down
                // compares against the previous value.
                int oldTier = app.settings.getTier();
                Gdx.graphics.setWindowedMode(w, h);
                UiUtils.setWindowMinSizeOf(w, h);
                app.settings.setWidth(w);
                app.settings.setHeight(h);
                app.settings.setTier(t);
                app.settings.setWindowSize(w, h, 3);
                SettingsManager.saveSettings(app.settings);
                // Assets are cleared and reloaded only when the tier differs; a new size within
                // the same tier keeps the loaded assets.
                if (oldTier != t) {
                    Assets.clearCacheFiles();
                    Assets.getAssetManager().clear();
                    Assets.queueAssets(app.getSettings());
                    Assets.initialize(app.getSettings());
                }
                app.setScreen(createOptionsScreen(app));
            }));
        }
        // Recommended & full screen options based on widescreen aspect
        Vector2 rec = UiUtils.computeViewportSize(64, 0.9f, 16f / 9f);
        items.add(new ActionItem("Recommended (" + (int) rec.x + " x " + (int) rec.y + ")", () -> applyResolution(app, (int) rec.x, (int) rec.y, 64)));
        Vector2 full = UiUtils.computeViewportSize(64, 1.0f, 16f / 9f);
        // Full Screen applies the size computed with factor 1.0 through the same windowed-mode
        // path as the other entries.
        items.add(new ActionItem("Full Screen", () -> applyResolution(app, (int) full.x, (int) full.y, 64)));
        List<ActionItem> footerButtons = Collections.singletonList(
            new ActionItem(Assets.translate(lang, "id_back"), () -> app.setScreen(createOptionsScreen(app)))
        );
        return new MenuScreen(app, "Resolution", "Choose:", items, footerButtons, Align.center);
    }

    /**
     * Resizes the window and sets its minimum size to match, then stores and saves width, height
     * and tier. It reloads assets when the tier changed and finally shows a rebuilt options
     * screen; the preset entries above repeat the same steps inline.
     */
    private static void applyResolution(MainGame app, int w, int h, int tier) {
        int oldTier = app.settings.getTier();
        Gdx.graphics.setWindowedMode(w, h);
        UiUtils.setWindowMinSizeOf(w, h);
        app.settings.setWidth(w);
        app.settings.setHeight(h);
        app.settings.setTier(tier);
        app.settings.setWindowSize(w, h, 3);
        SettingsManager.saveSettings(app.settings);

        // Cache files and the asset manager are cleared before queueing and initializing, so the
        // reload starts from an empty asset manager using the new tier in settings.
        if (oldTier != tier) {
            Assets.clearCacheFiles();
            Assets.getAssetManager().clear();
            Assets.queueAssets(app.getSettings());
            Assets.initialize(app.getSettings());
        }

        app.setScreen(createOptionsScreen(app));
    }

    /**
     * Creates a confirmation dialog for deleting a character. Confirming
     * runs the given callback and returns to the main menu; cancelling
     * returns to the main menu.
     *
     * @param app the main game instance
     * @param onConfirm callback run when the deletion is confirmed
     * @return a DialogScreen prompting the user for confirmation
     */
    public static DialogScreen createConfirmDeleteScreen(MainGame app, Runnable onConfirm) {
        String lang = app.getSettings().getLanguage();
        // Both answers end on a new AccountListScreen; only yes runs onConfirm first, so the
        // deletion happens before the list screen is created.
        Runnable yes = () -> { onConfirm.run(); app.setScreen(new AccountListScreen(app)); };
        Runnable no = () -> app.setScreen(new AccountListScreen(app));
        return new DialogScreen(app,
            Assets.translate(lang, "id_really_delete_header"),
            Assets.translate(lang, "id_really_delete_character_entry_text"),
            yes, no, true);
    }

    /**
     * Determine if the given event corresponds to a touch down event.
     *
     * @param e the event to inspect
     * @return true if this is a touch down event
     */
    public static boolean isTouchDown(Event e) {
        // Events that are not InputEvents, such as ChangeEvent, always give false.
        if (!(e instanceof InputEvent)) return false;
        return ((InputEvent) e).getType() == InputEvent.Type.touchDown;
    }
}
