package app.ui;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

/** Starts one headless libGDX application for the tests, with its preferences in a test folder. */
final class HeadlessGdx {
    static synchronized void start() {
        if (Gdx.app != null) return;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = ".prefs-dorvabex-test/";
        new HeadlessApplication(new ApplicationAdapter() {}, config);
        Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE").clear();
    }
}
