/*
 * The shell program each mode starts, sh for user and su for root, plus a display label.
 */
package nextapp.systempanel.shell;

public enum ShellMode {
	USER("sh", "User"),
	ROOT("su", "Root");
	
	public final String shell;
	public final String description;
	
	private ShellMode(String shell, String description) {
		this.shell = shell;
		this.description = description;
	}
}
