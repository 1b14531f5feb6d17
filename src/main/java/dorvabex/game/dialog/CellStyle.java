package dorvabex.game.dialog;

/**
 * The 11 values of a layered avatar look. Each value can be read under every name its users give
 * it: kind/lookType, code, layer1-4 (hairPart.., flagA..), then the five colours.
 */
public class CellStyle {
    public CellStyle(int kind, int code, int layer1, int layer2, int layer3, int layer4,
            int hairColor, int leatherColor, int deathColor, int dress1Color, int dress2Color) {
        this.kind = this.lookType = kind;
        this.code = code;
        this.layer1 = this.hairPart = this.flagA = layer1;
        this.layer2 = this.skinPart = this.flagB = layer2;
        this.layer3 = this.bodyPart = this.flagC = layer3;
        this.layer4 = this.miscPart = this.flagD = layer4;
        this.hairColor = hairColor;
        this.leatherColor = this.skinColor = leatherColor;
        this.deathColor = this.bodyColor1 = deathColor;
        this.dress1Color = this.bodyColor2 = dress1Color;
        this.dress2Color = this.miscColor = dress2Color;
    }

    public int kind, lookType;
    public int code;
    public int layer1, hairPart, flagA;
    public int layer2, skinPart, flagB;
    public int layer3, bodyPart, flagC;
    public int layer4, miscPart, flagD;
    public int hairColor;
    public int leatherColor, skinColor;
    public int deathColor, bodyColor1;
    public int dress1Color, bodyColor2;
    public int dress2Color, miscColor;
}
