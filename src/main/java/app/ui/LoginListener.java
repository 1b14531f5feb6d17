package app.ui;

/**
 * Receives the progress of a login: status lines, the progress bar's value, the news (with its
 * number) and errors (with their code).
 */
public interface LoginListener
{
	public void showLine(String line);
	public void setProgress(float progress);
	public void showNews(int number, String news);
	public void showError(int code, String error);
}
