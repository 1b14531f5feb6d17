package app.ui;

/** A pack texture queued for loading: its asset path and its scale against the base size. */
public class PackTexture {
    public String path;
    public float scale;
}
