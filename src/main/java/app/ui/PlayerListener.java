/*
 * Receives player state changes, with one callback for each kind of value, such as stats,
 * position, money, names, messages and turn or phase changes.
 */
package app.ui;

/**
 * Callbacks without a body must be implemented; the default ones do nothing unless overridden.
 * onMoneyAdded receives both the new total and the change.
 */
public interface PlayerListener {

    /**
     * Carries every stat at once, while the callbacks after it each carry a single kind of value.
     */
    void onPlayerSnapshot(int health, int maxHealth, int mana, int maxMana, int stamina, long experience, long nextLevel, long money, int level, int maxStamina);
    void onManaChanged(int mana);
    void onPositionChanged(int x, int y, int direction);
    void onLevelChanged(int level);
    void onStaminaChanged(int stamina);
    void onHealthChanged(int mappedHp);
    void onMoneyChanged(int money);
    void onMoneyAdded(int newValue, int delta);
    void onNameChanged(String name, String type);
    void onMessageReceived(String msgType, String msg);

    /**
     * From here to onPlayerIdChanged an implementer overrides only the events it needs.
     */
    default void onEventTriggered(int p1, int p2, int p3) {}
    default void onSlotChanged(int slot, int value) {}
    default void onRegionChanged(int x, int y, int w, int h) {}
    default void onModeChanged(int mode) {}
    default void onRoundStarted(int round) {}
    default void onTickReceived(long serverTs) {}
    default void onStageChanged(int stage) {}
    default void onRectChanged(int width, int height) {}
    default void onSizeChanged(int w, int h) {}
    default void onFlagChanged(int flag) {}
    default void onPairChanged(int a, int b) {}
    default void onPlayerIdChanged(int playerId) {}

    void onChatMessage(String msg);
    void onTurnChanged(int slot);
    void onPhaseChanged(int phase);
    /**
     * Experience comes with the next-level threshold, the same pair the snapshot carries.
     */
    void onExperienceChanged(long experience, long nextLevel);
}
