/*
 * Application root that owns the Settings and the Services built from them. create applies the
 * saved window size, prepares GL state and assets, then opens AccountListScreen. Each frame's
 * rendering runs inside a catch that hands any Throwable to CrashReporter instead of letting it
 * end the loop.
 */
package app.ui;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

public class MainGame extends Game {
	private LoadingScreen state;
	public final Settings settings = new Settings();
	private final Services services = new Services(settings, this);

	public Services getServices() {
		return services;
	}

	@Override
	public void create() {
		CrashReporter.installHandler(this);
		// Settings load before the window is sized from them; a failed resize is only logged and
		// startup goes on.
		SettingsManager.loadSettings(this.settings);
		try {
			Gdx.graphics.setWindowedMode(this.settings.getBaseWidth(), this.settings.getBaseHeight());
			UiUtils.setWindowMinSizeOf(this.settings.getBaseWidth(), this.settings.getBaseHeight());
		} catch (Throwable t) {
			Gdx.app.error("Dorvabex", "Falha ao aplicar resolução", t);
		}

		// GL limits are read before assets are queued; unpack alignment 1 lets texture rows of any
		// byte width upload without padding.
		Assets.readGlLimits();
		Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
		Assets.queueAssets(settings);
		Assets.initialize(settings);

		setScreen(new AccountListScreen(this));
		runPendingTask();
		// Reflection keeps the LWJGL3 backend optional: show the window and limit its minimum size
		Gdx.app.postRunnable(() -> {
			try {
				final String C = "com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics";
				Class<?> gfxCls = Class.forName(C);
				if (gfxCls.isInstance(Gdx.graphics)) {
					Object window = gfxCls.getMethod("getWindow").invoke(Gdx.graphics);
					window.getClass().getMethod("setVisible", boolean.class)
							.invoke(window, true);
					final String GLFW_C = "org.lwjgl.glfw.GLFW";
					Class<?> glfw = Class.forName(GLFW_C);
					long handle = (long) window.getClass()
							.getMethod("getWindowHandle")
							.invoke(window);
					// Sets a 640 by 360 minimum with no maximum; any failure, such as a different
					// backend, is ignored.
					glfw.getMethod("glfwSetWindowSizeLimits",
							long.class, int.class, int.class, int.class, int.class)
							.invoke(null, handle,
									640, 360, -1, -1);
				}
			} catch (Throwable ignored) {
			}
		});
	}

	@Override
	public void render() {
		try {
			super.render();
		} catch (Throwable t) {
			CrashReporter.handleCrash(this, Thread.currentThread(), t);
		}
	}

	public void setState(LoadingScreen state) {
		this.state = state;
	}

	public LoadingScreen getState() {
		return this.state;
	}

	public Settings getSettings() {
		return this.settings;
	}

	private Runnable pendingTask;

	public void runPendingTask() {
		if (pendingTask != null) {
			pendingTask.run();
		}
	}

	@Override
	public void dispose() {
		// The current screen is handled by super.dispose before the shared assets are released.
		super.dispose();
		Assets.dispose();
	}
}
