package dorvabex.game.ui;

/** The chat channels; each has its own tab and message list. */
public enum ChatChannel {
    LOCAL, GLOBAL, GUILD, PRIVATE
}
