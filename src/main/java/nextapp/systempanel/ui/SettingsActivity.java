/*
 * Builds the preference screen from an XML resource and adjusts it at creation. Items are disabled
 * when the full version is off, and the menu-button option is removed on devices without a
 * permanent menu key. Change listeners veto settings that conflict: the notification and
 * foreground-service checkboxes are kept consistent by refusing a change and explaining why in a
 * dialog. Turning root on goes through RootVerifyDialog, which sets the checkbox itself only after
 * every confirmation box is ticked. Leaving the screen asks MonitorService to verify service
 * state, and onCreate sets a restart-required result for the caller.
 */
package nextapp.systempanel.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import nextapp.af.AndroidEnvironment;
import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.monitorservice.MonitorService;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Equals RESULT_FIRST_USER + 1, which is 2 because RESULT_FIRST_USER is 1, so it cannot
     * collide with RESULT_OK (-1) or RESULT_CANCELED (0).
     */
    public static final int APP_RESTART_REQUIRED = RESULT_FIRST_USER + 1;
    
    /**
     * Kept as a field so RootVerifyDialog's confirm button can set it after the change listener
     * has rejected the direct change.
     */
    private CheckBoxPreference rootEnabledPreference;
        
    /**
     * Greys out a preference and replaces its summary with a lite-version notice. notConfigurable
     * selects the not-configurable text over the not-available text, and every call in onCreate
     * passes false. A key absent from the XML is skipped silently.
     */
    private void disableLiteVersionPreference(String key, boolean notConfigurable) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setEnabled(false);
            preference.setSummary(notConfigurable ? R.string.pref_lite_not_configurable : R.string.pref_lite_not_available);
        }
    }
    
    /**
     * Removes a preference from a group, where a null parentKey means the root screen. Each
     * failure (missing parent, a parent that is not a group, a missing child) is logged at debug
     * level and returns without changing anything. The caller must name the child's direct parent.
     */
    protected void hidePreference(String parentKey, String key) {
        
        PreferenceGroup parent;
        
        if (parentKey == null) {
            parent = getPreferenceScreen();
        } else {
            Preference parentCandidate = findPreference(parentKey);
            if (parentCandidate == null) {
                Log.d(SystemPanel.LOG_TAG, "Cannot hide preference, parent does not exist: " + parentKey);
                return;
            }
            if (!(parentCandidate instanceof PreferenceGroup)) {
                Log.d(SystemPanel.LOG_TAG, "Cannot hide preference, parent is not a group: " + parentKey);
                return;
            }
            parent = (PreferenceGroup) parentCandidate;
        }
        
        // Reached only when parentKey is null and the activity has no preference screen.
        if (parent == null) {
            Log.d(SystemPanel.LOG_TAG, "Cannot hide preference, parent does not exist: " + parentKey);
            return;
        }
        Preference p = findPreference(key);
        if (p == null) {
            Log.d(SystemPanel.LOG_TAG, "Cannot hide preference, child does not exist: " + key);
            return;
        }
        
        parent.removePreference(p);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below; without it every lookup returns null and
        // each customisation is skipped.
        addPreferencesFromResource(R.xml.preferences);

        if (!SystemPanel.isFullVersionEnabled(null)) {
            disableLiteVersionPreference("serviceEnabled", false);
            disableLiteVersionPreference("serviceSettings", false);
            disableLiteVersionPreference("plotSettings", false);
        }
        
        // menuButtonEnabled sits inside the "ui" group, so that group is passed as the parent.
        if (!AndroidEnvironment.hasPermanentMenuKey(this)) {
            hidePreference("ui", "menuButtonEnabled");
        }
        
        Preference p = findPreference("upgradeApp");
        if (p != null) {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UIAction.openMarketPackage(SettingsActivity.this, "nextapp.sp");
                    return true;
                }
            });
        }

        p = findPreference("serviceNotification");
        if (p != null) {
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    // Defaults to true when unset. The listener runs before the new value is
                    // stored, so returning false leaves the checkbox as it was.
                    boolean foregroundEnabled = prefs.getBoolean("serviceForeground", true);
                    if (Boolean.FALSE.equals(newValue)) { // Preference is being turned off...
                        // Don't allow turning off the notification if the service is set to foreground
                        if (foregroundEnabled) {
                            Resources r = getResources();
                            new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(r.getString(R.string.pref_service_notification_disable_dialog_title))
                                .setMessage(r.getString(R.string.pref_service_notification_disable_dialog_message))
                                .setPositiveButton(r.getString(R.string.ok), null)
                                .create().show();
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        p = findPreference("serviceForeground");
        if (p != null) {
            p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
                    boolean notificationEnabled = prefs.getBoolean("serviceNotification", true);
                    Resources r = getResources();
                    // The reverse of the notification rule: foreground can be enabled only while
                    // the notification is on, and the unset default counts as on.
                    if (Boolean.TRUE.equals(newValue) && !notificationEnabled) {
                        // Don't allow turning on foreground priority if the notification is turned off.
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(r.getString(R.string.pref_service_priority_enable_dialog_title))
                                .setMessage(r.getString(R.string.pref_service_priority_enable_dialog_message))
                                .setPositiveButton(r.getString(R.string.ok), null)
                                .create().show();
                        return false;
                    } else if (Boolean.FALSE.equals(newValue)) {
                        new AlertDialog.Builder(SettingsActivity.this)
                                .setTitle(r.getString(R.string.pref_service_priority_disable_dialog_title))
                                .setMessage(r.getString(R.string.pref_service_priority_disable_dialog_message))
                                .setPositiveButton(r.getString(R.string.ok), null)
                                .create().show();
                    }
                    return true;
                }
            });
        }
        
        p = findPreference("developerFeatures");
        if (p != null) {
            // The item stays visible but can be selected only while developer mode is reported
            // enabled.
            p.setEnabled(Settings.isDeveloperModeEnabled());
        }
        
        // The cast assumes "rootEnabled" is a checkbox in the XML; a missing key gives null, which
        // the check below tolerates.
        rootEnabledPreference = (CheckBoxPreference) findPreference("rootEnabled");
        if (rootEnabledPreference != null) {
            rootEnabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Enabling is always deferred: the change is rejected here, and the dialog's
                    // confirm button sets the checkbox. Turning root off is accepted directly.
                    if (Boolean.TRUE.equals(newValue)) {
                        RootVerifyDialog rv = new RootVerifyDialog();
                        rv.show();
                        return false;
                    }
                    return true;
                }
            });
        }
        
        // Set on every creation, so the caller receives this code whether or not anything was
        // changed.
        setResult(APP_RESTART_REQUIRED);
    }
    
    @Override
    protected void onPause() {
        // Runs before super.onPause, so the service state is checked each time the user leaves
        // this screen, after any edits made here.
        MonitorService.verifyServiceState(this);
        super.onPause();
    }

    /**
     * Confirmation dialog for enabling root; the confirm button is enabled only once every check box is checked.
     */
    private class RootVerifyDialog extends AlertDialog {

        private LinearLayout contentView;
        /**
         * Filled by addConfirmCheck; updateOkState requires every entry to be checked.
         */
        private Collection<CheckBox> confirmChecks = new ArrayList<CheckBox>();
                
        private RootVerifyDialog() {
            super(SettingsActivity.this);
            // The single value returned for 10 is used as padding on all four sides of the
            // content.
            int sp = LayoutUtil.spToPx(SettingsActivity.this, 10);

            setTitle(R.string.pref_root_enabled_dialog_title);
            
            ScrollView scrollView = new ScrollView(SettingsActivity.this);
            // The content is wrapped in a ScrollView so the warning and check boxes stay reachable
            // on short screens.
            setView(scrollView);
            
            contentView = new LinearLayout(SettingsActivity.this);
            contentView.setPadding(sp, sp, sp, sp);
            contentView.setOrientation(LinearLayout.VERTICAL);
            scrollView.addView(contentView);

            TextView warningText = new TextView(SettingsActivity.this);
            warningText.setTextSize(18);
            warningText.setText(R.string.pref_root_enabled_dialog_message);
            contentView.addView(warningText);
            
            addConfirmCheck(R.string.pref_root_enabled_check_1);
            addConfirmCheck(R.string.pref_root_enabled_check_2);
            
            setButton(BUTTON_POSITIVE, getString(R.string.pref_root_enabled_dialog_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // setChecked stores the value without calling the change listener, so the
                    // rejection above is not triggered again.
                    rootEnabledPreference.setChecked(true);
                }
            });
            
            // The cast selects the listener overload of setButton over the Message overload, which
            // a bare null would make ambiguous; with a null listener the button just dismisses the
            // dialog.
            setButton(BUTTON_NEGATIVE, getString(R.string.cancel), (OnClickListener) null);
        }
        
        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor calls addConfirmCheck.
         */
        private CompoundButton.OnCheckedChangeListener confirmCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateOkState();
            }
        };
        
        private void addConfirmCheck(int text) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(text);
            checkBox.setOnCheckedChangeListener(confirmCheckChangeListener);
            confirmChecks.add(checkBox);
            contentView.addView(checkBox);
        }
        
        @Override
        public void show() {
            super.show();
            // AlertDialog creates its buttons only when shown, so this getButton-based update must
            // follow super.show(). Because no box is ticked yet, the confirm button starts
            // disabled.
            updateOkState();
        }
        
        /**
         * Stops at the first unchecked box. For example, with two boxes and only the first ticked,
         * confirm stays disabled. An empty collection would leave it enabled.
         */
        private void updateOkState() {
            boolean allChecked = true;
            for (CheckBox checkBox : confirmChecks) {
                if (!checkBox.isChecked()) {
                    allChecked = false;
                    break;
                }
            }
            getButton(BUTTON_POSITIVE).setEnabled(allChecked);
        }
    }
}
