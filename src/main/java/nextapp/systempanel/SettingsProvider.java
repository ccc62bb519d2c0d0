package nextapp.systempanel;

/**
 * Indicates that a class may provide Settings.
 */
public interface SettingsProvider {
    /**
     * Retrieve the Settings.
     * 
     * @return The settings.
     */
    public Settings getSettings();
}
