package app.ui;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

/**
 * Starts one headless libGDX application for the tests, with its preferences in a test folder and a
 * GL that draws nothing (its shaders report compiled), so screens can be built.
 */
final class HeadlessGdx {
    static synchronized void start() {
        if (Gdx.app != null) return;
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        config.preferencesDirectory = ".prefs-dorvabex-test/";
        new HeadlessApplication(new ApplicationAdapter() {}, config);
        Gdx.app.getPreferences("DORVABEX_SETTINGS_CACHE").clear();
        Gdx.gl = Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (p, m, a) -> {
            if (m.getName().equals("glGetShaderiv") || m.getName().equals("glGetProgramiv")) ((IntBuffer) a[2]).put(0, 1);
            Class<?> r = m.getReturnType();
            return r == int.class ? 1 : r == boolean.class ? false : r == String.class ? "" : null;
        });
    }
}
