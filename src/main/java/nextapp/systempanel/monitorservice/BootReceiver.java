/*
 * On each broadcast it receives, reads the settings and starts the monitor service, but only when
 * the full version, the service and the start-at-boot option are all enabled.
 */
package nextapp.systempanel.monitorservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Settings settings = new Settings(context);
        if (SystemPanel.isFullVersionEnabled(settings) && settings.isServiceEnabled() && settings.isServiceStartAtBoot()) {
            MonitorService.startService(context);
        }
    }
}
