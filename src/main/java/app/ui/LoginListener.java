package app.ui;

/**
 * Receives dialog output; choices and options each carry an id.
 */
public interface LoginListener
{
	public void showLine(String line);
	public void setDelay(float delay);
	public void showChoice(int id, String choice);
	public void showOption(int id, String option);
}
