/*
 * Builds one list row for a process from its consumption record. The row shows the installed
 * package's icon and label when the process name matches a package, or the name itself when it
 * does not. It also shows formatted CPU time and the share of the query interval that this CPU
 * time represents.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import nextapp.af.util.StringUtil;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.record.ProcessConsumption;

public class HistoricalProcessConsumptionItem extends HistoricalProcessItem {

    public HistoricalProcessConsumptionItem(Context context, ProcessConsumption pc, long queryInterval) {
        super(context);

        Resources res = getResources();
        PackageManager pm = context.getPackageManager();

        String processName = pc.getProcessName();
        Drawable icon;
        CharSequence label;
        try {
            // The process name is looked up as a package name; a miss falls back to the raw name
            // and a default icon.
            PackageInfo pi = pm.getPackageInfo(processName, 0);
            icon = ProcessData.getIcon(processName, res, pi.applicationInfo.loadIcon(pm));
            label = pi.applicationInfo.loadLabel(pm);
        } catch (PackageManager.NameNotFoundException e) {
            label = processName;
            icon = ProcessData.getIcon(processName, res, null);
        }
        if (label == null) {
            label = "PID " + pc.getPid();
        }

        // Divides by the interval in whole seconds. Example: a CPU time of 36 over a 3,600,000 ms
        // interval gives 100 * 36 / 3600 = 1.0%.
        float consumptionPercent = 100f * (float) pc.getCpuTime() / (queryInterval / 1000L);

        setLabel(label);
        // Click listeners read the process name back from this tag.
        setTag(pc.getProcessName());
        setIcon(icon);
        setLine1Text(StringUtil.formatDHMS(pc.getCpuTime(), true));
        setConsumption(consumptionPercent);
    }
}
