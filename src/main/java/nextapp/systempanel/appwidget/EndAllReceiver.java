/*
 * Handles the widget's end-all broadcast by showing a short toast and then asking ProcessControl
 * to end all tasks.
 */
package nextapp.systempanel.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import nextapp.systempanel.R;
import nextapp.systempanel.data.ProcessControl;

public class EndAllReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (EndAllAppWidgetProvider.ACTION_END_ALL.equals(intent.getAction())) {
            ProcessControl pc = new ProcessControl(context);
            Toast.makeText(context, R.string.toast_ending_all, Toast.LENGTH_SHORT).show();
            pc.endAllTasks(ProcessControl.END_ALL);
        }
    }
}
