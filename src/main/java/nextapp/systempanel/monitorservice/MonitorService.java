/*
 * Background service that, while it runs, records battery and screen broadcasts, shows an ongoing
 * notification when configured to, and schedules a repeating broadcast alarm. The static methods
 * startService, stopService and verifyServiceState form the control path. startService copies the
 * foreground and notification settings into static fields before asking the system to start the
 * service, and onCreate reads those copies to choose between foreground mode, a plain
 * notification, or neither. verifyServiceState compares the stored copies with the current
 * settings and stops the service when they differ before starting it again. onDestroy undoes what
 * onCreate set up.
 */
package nextapp.systempanel.monitorservice;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.record.DataException;
import nextapp.systempanel.record.PersistentStore;
import nextapp.systempanel.record.Recorder;
import nextapp.systempanel.ui.HomeActivity;

public class MonitorService extends Service {

    /**
     * Set at the end of onCreate and cleared at the start of onDestroy. verifyServiceState reads
     * it to choose its toasts, and isActive returns it.
     */
    private static boolean active = false;

    /**
     * notificationDisplay and foreground hold the settings copied by startService.
     * notificationDisplay is forced true whenever foreground is true, because foreground mode
     * posts the notification as well.
     */
    private static boolean notificationDisplay = false;

    private static boolean foreground = false;

    private PendingIntent launchIntent;
    private Notification notification;

    private NotificationManager notificationManager;

    /**
     * A periodic alarm causes this pending intent to be broadcast.
     */
    private PendingIntent updateIntent;

    /**
     * Hands each matching broadcast to Recorder. It is registered in onCreate and unregistered in
     * onDestroy, so it lives as long as the service does.
     */
    private BroadcastReceiver logReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Recorder.recordIntent(context, intent);
        }
    };

    /**
     * Compare the current configured state of the service with the state at service start.
     * If the states do not match, the service should be restarted with the new configuration.
     */
    private static synchronized boolean isServiceStateAsConfigured(Context context) {
        Settings settings = new Settings(context);
        boolean configuredForeground = settings.isServiceForegroundEnabled();
        // Mirrors the rule in startService, where foreground always counts as showing the
        // notification, so both booleans are compared in the same form they were stored.
        boolean configuredNotificationDisplay = configuredForeground || settings.isServiceNotificationEnabled();
        if (configuredForeground != MonitorService.foreground) {
            return false;
        }
        if (configuredNotificationDisplay != MonitorService.notificationDisplay) {
            return false;
        }
        return true;
    }

    public static synchronized void verifyServiceState(Context context) {
        Settings settings = new Settings(context);

        if (SystemPanel.isFullVersionEnabled(settings) && settings.isServiceEnabled()) {
            boolean restart = false;
            if (!isServiceStateAsConfigured(context)) {
                // restart is true only if the service was running when the mismatch was found. If
                // it was stopped, stopService has nothing to stop and the plain start toast rules
                // apply.
                restart = MonitorService.active;
                Log.d(SystemPanel.LOG_TAG, "Request stop: configuration change.  Restart=" + restart);
                // Service is out of sync with configuration.
                // Stop the service and rebuild it in the right state.
                stopService(context);
            }
            if (restart) {
                Toast.makeText(context, context.getResources().getString(R.string.toast_service_restart_config), Toast.LENGTH_SHORT).show();
            } else {
                if (!MonitorService.active && !settings.isServiceNotificationEnabled()) {
                    Toast.makeText(context, context.getResources().getString(R.string.toast_service_start), Toast.LENGTH_SHORT).show();
                }
            }
            Log.d(SystemPanel.LOG_TAG, "Request start.");
            // In the enabled branch a start request is always sent. A service already running and
            // in sync just receives another start command, while a stopped one is created with a
            // fresh copy of the settings.
            startService(context);
        } else {
            if (MonitorService.active) {
                Toast.makeText(context, context.getResources().getString(R.string.toast_service_stop), Toast.LENGTH_SHORT).show();
            }
            Log.d(SystemPanel.LOG_TAG, "Request stop: disable.");
            stopService(context);
        }
    }

    public static synchronized void startService(Context context) {
        Settings settings = new Settings(context);
        // These statics must be written before context.startService, because onCreate reads them
        // to pick the notification mode.
        MonitorService.foreground = settings.isServiceForegroundEnabled();
        MonitorService.notificationDisplay = MonitorService.foreground || settings.isServiceNotificationEnabled();

        Intent intent = new Intent(context, MonitorService.class);
        context.startService(intent);
    }

    public static synchronized void stopService(Context context) {
        Intent intent = new Intent(context, MonitorService.class);
        context.stopService(intent);
    }

    public static boolean isActive() {
        return active;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so isActive already reports the service as stopped during the teardown
        // that follows.
        MonitorService.active = false;

        Log.d(SystemPanel.LOG_TAG, "Stopping monitor service.");
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancels the repeating alarm set in onCreate, matched through the same updateIntent
        // object.
        alarmManager.cancel(updateIntent);

        Recorder.store(this, false);

        unregisterReceiver(logReceiver);

        if (notificationManager != null) {
            // The notification id is the string resource id of its text, the same id that notify
            // and startForeground use in onCreate.
            notificationManager.cancel(R.string.notification_monitor_active);
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.d(SystemPanel.LOG_TAG, "Starting monitor service.");
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The result of the zero-range query is discarded, and a DataException is only logged, so
        // startup carries on even if the query fails.
        try {
            // Trigger creation of the database.
            new PersistentStore(this).getMasterRecords(0L, 0L);
        } catch (DataException ex) {
            Log.e(SystemPanel.LOG_TAG, "Error querying database.", ex);
        }

        Resources res = getResources();
        IntentFilter logIntentFilter = new IntentFilter();
        logIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        logIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
        logIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(logReceiver, logIntentFilter);

        String text = res.getString(R.string.notification_monitor_active);

        // Intent to display when the user interacts with the notification.
        launchIntent = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), 0);

        // Create the persistent notification
        notification = new Notification(
                R.drawable.icon,
                text, 0);
        // Marks the notification as ongoing, so the system does not remove it when the user clears
        // notifications.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.setLatestEventInfo(this, getText(R.string.app_full_name),
                text, launchIntent);

        Intent intent = new Intent("nextapp.systempanel.action.MONITOR_UPDATE");
        // This broadcast PendingIntent is what the alarm below fires, and onDestroy cancels the
        // alarm through this same object.
        updateIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        if (foreground) {
            ForegroundServiceUtil.startForeground(this, R.string.notification_monitor_active, notification);
        } else {
            if (notificationDisplay) {
                notificationManager.notify(R.string.notification_monitor_active, notification);
            }
        }

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        int interval;
        // The interval is chosen once, from the screen state at the moment the service is created.
        // Nothing in this class changes it later when the screen turns on or off.
        if (Recorder.isScreenOn()) {
            // History persistence, screen on
            interval = SystemPanel.RECORDER_ALARM_INTERVAL_SCREEN_ON;
        } else {
            // History persistence, screen off
            interval = SystemPanel.RECORDER_ALARM_INTERVAL_SCREEN_OFF;
        }
        // The first trigger is the current time. setInexactRepeating lets the system shift
        // deliveries, and RTC_WAKEUP wakes the device for each one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, updateIntent);

        // Set last, so active becomes true only after the rest of onCreate has finished without an
        // exception.
        MonitorService.active = true;
    }

    /**
     * Service API
     */
    private final MonitorInterface.Stub binder = new MonitorInterface.Stub() {
    };
}
