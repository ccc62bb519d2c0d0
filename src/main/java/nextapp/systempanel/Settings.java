/*
 * Gives the app typed access to its user options, most of them kept in the default
 * SharedPreferences of the given context. Getters read one key with a hard-coded default, and the
 * history interval and display mode getters map unexpected stored values back to a known choice.
 * Each setter commits a single key. Callers get an instance through get, which reuses one held by
 * a SettingsProvider context. Developer mode is read from marker files on user storage rather than
 * from preferences.
 */
package nextapp.systempanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import nextapp.af.AndroidEnvironment;
import nextapp.af.storage.Storage;
import nextapp.af.storage.StorageBase;

public class Settings {
    /**
     * Kept for the package manager lookups in the welcome-message methods and for the menu-key
     * check.
     */
    private Context context;
    private SharedPreferences preferences;
    
    /**
     * Indicates the requested display mode for the history view.
     */
    public enum HistoryDisplayMode {
        /**
         * Constants are persisted by ordinal, so each constant's position is what gets saved;
         * reordering or inserting constants changes how saved values read back.
         */
        PLOT,

        TOP_APPS
    }

    /**
     * Returns the instance held by a SettingsProvider context so callers share it; otherwise,
     * including when the provider returns null, a new instance is built on every call.
     */
    public static Settings get(Context context) {
        Settings settings;
        if (context instanceof SettingsProvider) {
            settings = ((SettingsProvider) context).getSettings();
            if (settings != null) {
                return settings;
            }
        }
        
        settings = new Settings(context);
        return settings;
    }
    
    public Settings(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getBusyboxPath() {
        return null;
    }

    public int getHistoryInterval() {
        // Only the five listed values are accepted; any other stored number, for instance 48
        // written through setHistoryInterval, reads back as 24.
        int value = preferences.getInt("historyInterval", 24);
        switch (value) {
        case 2: case 8: case 24: case 72: case 168:
            return value;
        default:
            return 24;
        }
    }
    
    public HistoryDisplayMode getHistoryDisplayMode() {
        // An ordinal with no matching constant, such as 5 when only two constants exist, falls
        // through the loop to PLOT.
        int ordinalValue = preferences.getInt("historyDisplayMode", HistoryDisplayMode.PLOT.ordinal());
        for (HistoryDisplayMode candidate : HistoryDisplayMode.values()) {
            if (ordinalValue == candidate.ordinal()) {
                return candidate;
            }
        }
        return HistoryDisplayMode.PLOT;
    }

    public boolean isAppCpuMonitorEnabled() {
        return preferences.getBoolean("appCpuMonitorEnabled", true);
    }
    
    public boolean isAppCpuTimeEnabled() {
        return preferences.getBoolean("appCpuTimeEnabled", false);
    }
    
    public boolean isAppStatusEnabled() {
        return preferences.getBoolean("appStatusEnabled", false);
    }

    public static boolean isDeveloperModeEnabled() {
        try {
            // Developer mode is on if any user storage location holds a file named developer
            // inside the settings directory; the file's contents are never read, and a runtime
            // failure while listing storage is logged and treated as off.
            for (StorageBase storage: Storage.get().getUserFileStorage()) {
                File checkFile = new File(storage.getPath(), SystemPanel.SETTINGS_DIRECTORY + "/developer");
                if (checkFile.exists()) {
                    return true;
                }
            }
        } catch (RuntimeException ex) {
            Log.d(SystemPanel.LOG_TAG, "Runtime exception querying developer mode status.", ex);
        }
        
        return false;
    }

    public boolean isMenuButtonEnabled() {
        // On devices without a permanent menu key the preference is ignored and the menu button
        // stays enabled.
        if (AndroidEnvironment.hasPermanentMenuKey(context)) {
            return preferences.getBoolean("menuButtonEnabled", true);
        } else {
            return true;
        }
    }

    public boolean isOverviewSystemMonitorEnabled() {
        return preferences.getBoolean("overviewSystemMonitorEnabled", true);
    }

    public boolean isPlotCompactEnabled() {
        return true;
    }

    public boolean isPlotCpuLogarithmic() {
        return preferences.getBoolean("plotCpuLogarithmic", true);
    }
    
    public boolean isPlotChargeRateLogarithmic() {
        return false;
    }

    public boolean isPlotCpuProcessLogarithmic() {
        return preferences.getBoolean("plotCpuProcessLogarithmic", true);
    }

    public boolean isPlotUsageLogarithmic() {
        return preferences.getBoolean("plotUsageLogarithmic", false);
    }

    public boolean isProcessDetailsCompareEnabled() {
        return preferences.getBoolean("processDetailsCompare", false);
    }

    public boolean isProcessDetailsAutoExitEnabled() {
        return preferences.getBoolean("processDetailsAutoExit", true);
    }

    public boolean isRootEnabled() {
        return preferences.getBoolean("rootEnabled", false);
    }

    public boolean isServiceEnabled() {
        return preferences.getBoolean("serviceEnabled", false);
    }

    public boolean isServiceForegroundEnabled() {
        return preferences.getBoolean("serviceForeground", true);
    }

    public boolean isServiceNotificationEnabled() {
        return preferences.getBoolean("serviceNotification", true);
    }

    public boolean isServiceStartAtBoot() {
        return preferences.getBoolean("serviceStartAtBoot", true);
    }

    public boolean isSystemProcessesEnabled() {
        return preferences.getBoolean("systemProcessesEnabled", false);
    }

    public boolean isTemperatureFahrenheit() {
        return preferences.getBoolean("temperatureFahrenheit", false);
    }

    public boolean isWelcomeMessageRequired() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            int version = info.versionCode;
            // A stored value equal to the running versionCode means the message was already
            // acknowledged, and the default -1 means it was never shown; storing 57 and then
            // upgrading to 58 makes this true again.
            return preferences.getInt("welcomeMessageVersion", -1) != version;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package's own info can't be found, no message is requested.
            return false;
        }
    }

    public void setWelcomeMessageRequired(boolean newValue) {
        int version;
        if (newValue) {
            // Writing -1 makes the next isWelcomeMessageRequired check report true.
            version = -1;
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                version = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Without a version code nothing is written, and the stored value stays as it was.
                return;
            }
        }
        
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("welcomeMessageVersion", version);
        editor.commit();
    }

    public void setHistoryDisplayMode(HistoryDisplayMode value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("historyDisplayMode", value.ordinal());
        editor.commit();
    }

    public void setHistoryInterval(int newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        // Any integer is stored as given; getHistoryInterval does the range check when reading.
        editor.putInt("historyInterval", newValue);
        editor.commit();
    }

    public void setProcessDetailsCompareEnabled(boolean newValue) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("processDetailsCompare", newValue);
        editor.commit();
    }
}
