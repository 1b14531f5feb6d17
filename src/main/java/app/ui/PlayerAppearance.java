package app.ui;

/** One appearance entry of the login reply (13): aura, look code, four part ids and five colours. */
public class PlayerAppearance {
    public final int aura, code, value1, value2, value3, value4;
    public final byte[] color0, color1, color2, color3, color4;

    public PlayerAppearance(int aura, int code, int value1, int value2, int value3, int value4,
                            byte[] color0, byte[] color1, byte[] color2, byte[] color3, byte[] color4) {
        this.aura = aura;
        this.code = code;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.color0 = color0;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
    }
}
