package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SettingsManagerTest {

    @Test
    void optionsValuesSurviveSaveAndLoad() {
        HeadlessGdx.start();
        Settings saved = new Settings();
        saved.setShowCreatureLevels(true);
        saved.setCircularBars(true);
        saved.setQuestIndicator(false);
        saved.setSoundEffectVolume(0.25f);
        saved.setLanguage("pt");
        saved.addOverlay(new CharacterRecord("1.6", "Ana", "", 2, 1, "0", "none", "none", "never"));
        SettingsManager.saveSettings(saved);

        Settings loaded = new Settings();
        SettingsManager.loadSettings(loaded);
        assertTrue(loaded.isFullscreen());
        assertTrue(loaded.isMusicOn());
        assertFalse(loaded.isSfxOn());
        assertEquals(0.25f, loaded.getSfxVolume());
        assertEquals("pt", loaded.getLanguage());
        assertEquals("Ana", loaded.getOverlays().get(0).displayName);
        assertEquals(2, loaded.getOverlays().get(0).accountId);
    }
}
