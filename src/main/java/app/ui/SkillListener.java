package app.ui;

/**
 * Receives the skill slots, one changed slot, the skill page shown and local chat lines.
 */
public interface SkillListener {
	void onSkills(int[] ids, int[] kinds);
	void onSkillPage(int page);
	void onSkillSlot(int slot, int id, int worth);
	void onLocalMessage(String message);
}
