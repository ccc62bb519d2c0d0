package nextapp.systempanel;

import android.os.Build;

import nextapp.af.AndroidEnvironment;

public class SystemPanel {
    public static final String LOG_TAG = "SystemPanel";

    public static final boolean DEBUG_SHELL = false;

    public static final String SETTINGS_DIRECTORY = ".SystemPanel";

    public static final String DATA_DIR_PIPE_STORE = "Pipe";
    public static final String DATA_DIR_EXEC_STORE = "Exec";

    private static final int MINUTE_MS = 60 * 1000;
    public static final int RECORDER_ALARM_INTERVAL_SCREEN_ON = 5 * MINUTE_MS;
    public static final int RECORDER_ALARM_INTERVAL_SCREEN_OFF = 15 * MINUTE_MS;
    /**
     * 10 days: 10 * 24 * 60 * 60 = 864000 seconds.
     */
    public static final int RECORDER_DATA_EXPIRATION_INTERVAL_SECONDS = 10 * 24 * 60 * 60;
    /**
     * One minute below the screen-on alarm period: 300000 - 60000 = 240000 ms. An update arriving
     * up to a minute early still counts as due.
     */
    public static final int RECORDER_MINIMUM_UPDATE_INTERVAL_MS = RECORDER_ALARM_INTERVAL_SCREEN_ON - MINUTE_MS;
    public static final int RECORDER_MINIMUM_PROCESS_RECORD_UPDATE_INTERVAL_MS = 12 * MINUTE_MS;
    public static final int RECORDER_MAXIMUM_LOCAL_RECORDS = 3;

    public static final long SHELL_TIMEOUT = 5000;

    /**
     * The amount of time a pooled shell can be inactive before it is destroyed.
     */
    public static final long INACTIVE_SHELL_POOL_TIMEOUT = 1000;

    /**
     * The earliest version of Android that didn't support access to the
     * ActivityManager list of running processes is API level 21.
     * 
     * @see #isActivityManagerProcessRetrievalSupported()
     */
    private static final int ANDROID_LOLLIPOP_SDK_LEVEL = 21;

    /**
     * The platform SDK version we are running on.
     */
    public static final int ANDROID_SDK;
    static {
        int sdk;
        try {
            // Build.VERSION.SDK is a string; an unparsable value falls back to 3.
            sdk = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            sdk = 3;
        }
        ANDROID_SDK = sdk;
    }
    /**
     * Enabled from API level 7 upward, based on the parsed SDK value above.
     */
    public static final boolean PROCESS_CONTROL_PANEL_SUPPORT = ANDROID_SDK >= 7;

    /**
     * Indicates whether the ActivityManager provides access to its list of now-running processes.
     * This is only the case prior to API level 21.
     */
    public static boolean isActivityManagerProcessRetrievalSupported() {
        // Reads AndroidEnvironment.SDK rather than ANDROID_SDK; true only below API level 21.
        return AndroidEnvironment.SDK < ANDROID_LOLLIPOP_SDK_LEVEL;
    }

    public static boolean isFullVersionEnabled(Settings settings) {
        return false;
    }
}
