package app.ui;

/**
 * One saved account row. The screens read the same nine values under their own names: each name
 * below is set from the constructor argument in its position.
 */
public class CharacterRecord {
    public final String version, id;
    public final String name, accountName, displayName;
    public final String password;
    public final int worldNr, level, slot, accountId;
    public final int levelNr, host;
    public final String lastLogin, position, port;
    public final String vocation, status;
    public final String gender, faction, characterName;
    public final String savePassword, saveSetting;

    public CharacterRecord(String version, String name, String password, int worldNr, int levelNr,
                           String lastLogin, String vocation, String gender, String savePassword) {
        this.version = this.id = version;
        this.name = this.accountName = this.displayName = name;
        this.password = password;
        this.worldNr = this.level = this.slot = this.accountId = worldNr;
        this.levelNr = this.host = levelNr;
        this.lastLogin = this.position = this.port = lastLogin;
        this.vocation = this.status = vocation;
        this.gender = this.faction = this.characterName = gender;
        this.savePassword = this.saveSetting = savePassword;
    }
}
