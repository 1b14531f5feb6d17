package app.ui;

/**
 * Receives map events: positions, a selection, a placement and text messages.
 */
public interface SkillListener {
	void onPositions(int[] x, int[] y);
	void onSelect(int pos);
	void onPlace(int x, int y, int z);
	void onMessage(String message);
}
