/*
 * Lists the operating-system processes from a consumption query over an interval given in hours.
 * Each row is clickable and opens a details screen for that process. A banner on top names the
 * interval using HistoryPlotManager's text.
 */
package nextapp.systempanel.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Set;

import nextapp.af.util.LayoutUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.record.ProcessConsumption;
import nextapp.systempanel.record.ProcessConsumptionQuery;
import nextapp.systempanel.record.ProcessType;

public class HistoricalSystemProcessesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();

        ScrollView sv = new ScrollView(this);
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; a missing "interval" key reads as 0. The same value feeds
        // both the banner text and the query.
        int interval = extras.getInt("interval");

        LinearLayout processListLayout = new LinearLayout(this);
        processListLayout.setOrientation(LinearLayout.VERTICAL);
        sv.addView(processListLayout);

        AppBanner banner =
                new AppBanner(this,
                        res.getString(R.string.metrics_history_system_processes),
                        res.getDrawable(R.drawable.icon_app_system),
                        res.getString(R.string.metrics_history_top_system_processes_description) + " " + HistoryPlotManager.getIntervalText(res, interval));
        banner.setPadding(0, 0, 0, LayoutUtil.spToPx(this, 10));

        processListLayout.addView(banner);

        // The query runs on the UI thread inside onCreate, before the view is shown.
        ProcessConsumptionQuery pcq = ProcessConsumptionQuery.previousHours(this, interval);
        Set<ProcessConsumption> data = pcq.getData();

        int count = 0;

        // One shared listener: the row's tag holds the process name. If no system-process data is
        // found, a toast is shown and nothing opens.
        View.OnClickListener ocl = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String processName = (String) view.getTag();
                ProcessData pd = ProcessData.forLinuxSystemProcess(HistoricalSystemProcessesActivity.this, processName);
                if (pd == null) {
                    Toast.makeText(HistoricalSystemProcessesActivity.this, "Cannot find process data for: " + processName, Toast.LENGTH_SHORT).show();
                    return;
                }

                Intent intent = new Intent(HistoricalSystemProcessesActivity.this, ProcessDetailsActivity.class);
                intent.putExtra("process", pd);

                startActivity(intent);
            }
        };

        // Rows follow the set's iteration order, and only OS_PROCESS entries are kept.
        for (ProcessConsumption process : data) {
            if (process.getProcessType() != ProcessType.OS_PROCESS) {
                continue;
            }

            HistoricalProcessConsumptionItem pe =
                    new HistoricalProcessConsumptionItem(this, process, pcq.getQueryInterval());

            pe.setOnClickListener(ocl);
            processListLayout.addView(pe);
            // The counter is incremented before the test and only for added rows, so the loop
            // stops right after the 50th row.
            if (++count >= 50) {
                break;
            }
        }

        setContentView(sv);
    }
}
