/*
 * Passes every broadcast it receives, together with its context, straight to
 * Recorder.recordIntent.
 */
package nextapp.systempanel.monitorservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nextapp.systempanel.record.Recorder;

public class MonitorUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Recorder.recordIntent(context, intent);
    }
}
