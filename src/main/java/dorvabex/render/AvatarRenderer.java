package dorvabex.render;

import app.ui.ActorRenderer;
import app.ui.Settings;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

/**
 * Draws one figure, as the board's ActorRenderer draws it, into a texture of two tiles square.
 * The eleven values are ActorRenderer's layer ids (six) and colours (five), in its order.
 */
public class AvatarRenderer {
    private final Settings settings;
    private int[] values = new int[11];

    public AvatarRenderer(Settings settings) {
        this.settings = settings;
    }

    public void setParameters(int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10) {
        values = new int[] { v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10 };
    }

    public void setup(int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10) {
        setParameters(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10);
    }

    public void render(int v0, int v1, int v2, int v3, int v4, int v5, int v6, int v7, int v8, int v9, int v10) {
        setParameters(v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10);
    }

    public Texture render() {
        return createTexture();
    }

    public Texture toTexture() {
        return createTexture();
    }

    /** Renders the figure, its tile in the middle, and returns a new texture. */
    public Texture createTexture() {
        int size = Math.max(1, (settings != null ? settings.getTileSize() : 64) * 2);
        ActorRenderer figure = new ActorRenderer(settings);
        figure.setLayerIds(values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], values[7], values[8], values[9], values[10]);
        figure.setOffsetX(-0.5f);
        figure.setOffsetY(-0.5f);
        // y up: the rows read back from the frame buffer, bottom first, become the texture's rows
        // top first, so the figure ActorRenderer draws for a y-down view comes out upright.
        OrthographicCamera view = new OrthographicCamera();
        view.setToOrtho(false, size, size);
        FrameBuffer fb = new FrameBuffer(Pixmap.Format.RGBA8888, size, size, false);
        SpriteBatch batch = new SpriteBatch();
        Pixmap pixels;
        fb.begin();
        try {
            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            batch.setProjectionMatrix(view.combined);
            batch.begin();
            figure.render(batch, new OrthographicCamera(), 0f);
            batch.end();
            pixels = Pixmap.createFromFrameBuffer(0, 0, size, size);
        } finally {
            fb.end();
            batch.dispose();
            fb.dispose();
        }
        Texture texture = new Texture(pixels);
        pixels.dispose();
        return texture;
    }
}
