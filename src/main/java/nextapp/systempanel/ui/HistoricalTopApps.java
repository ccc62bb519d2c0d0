/*
 * Shows the apps that used the most CPU time over a chosen number of past hours, as a scrolling
 * list with one combined entry for OS processes. The constructor and setInterval both call
 * displayData, which shows a spinner and starts a QueryThread to load the data off the UI thread.
 * The thread posts the result back through uiHandler, and renderData then replaces the spinner
 * with the list. Any older thread is marked canceled, so only the newest query's result gets
 * drawn.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;
import java.util.TreeMap;

import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.record.ProcessConsumption;
import nextapp.systempanel.record.ProcessConsumptionQuery;
import nextapp.systempanel.record.ProcessType;

public class HistoricalTopApps extends FrameLayout implements HistoricalMetrics.HistoryView {
    
    /**
     * Read by each new QueryThread and also by the system-processes click listener, so that
     * listener uses the value current at click time.
     */
    private int displayedHours = 24;
    
    private QueryThread queryThread;
    private int spacingPx;
    
    private Handler uiHandler = new Handler();

    /**
     * Runs the possibly slow query off the UI thread, then hands the result to the UI thread
     * through uiHandler.
     */
    private class QueryThread extends Thread {
        /**
         * Set by displayData while it holds the view's lock and read under the same lock, so a
         * superseded query never renders.
         */
        private boolean canceled = false;
                
        public void run() {
            final ProcessConsumptionQuery pcq = ProcessConsumptionQuery.previousHours(getContext(), displayedHours);
            uiHandler.post(new Runnable() {
                public void run() {
                    // This lock is the one displayData holds, so a result can't be drawn while a
                    // newer query is being started.
                    synchronized (HistoricalTopApps.this) {
                        if (!canceled) {
                            renderData(pcq);
                        }
                    }
                }
            });
        }
    }
    
    public HistoricalTopApps(Context context) {
        super(context);
        displayData();
    }
    
    /**
     * Cancels the previous thread instead of waiting for it; that thread's query still runs to
     * completion, but its result is dropped.
     */
    private synchronized void displayData() {
        removeAllViews();
        ProgressBar progressBar = new ProgressBar(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        addView(progressBar);

        if (queryThread != null) {
            queryThread.canceled = true;
        }
        queryThread = new QueryThread();
        queryThread.start();
    }
    
    private void renderData(ProcessConsumptionQuery pcq) {
        final Context context = getContext();
        final Resources res = getResources();
        
        OnClickListener processClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                String packageName = (String) v.getTag();
                ProcessData processData = ProcessData.forPackageName(context, packageName);
                Intent intent = new Intent(context, ProcessDetailsActivity.class);
                intent.putExtra("process", processData);
                context.startActivity(intent);
            }
        };

        int count = 0;
        // Sum of CPU time for all OS entries, shown as one system-processes row instead of
        // separate rows.
        int osCpuTime = 0;
        Map<Long, ProcessItem> sortMap = new TreeMap<Long, ProcessItem>();
        for (ProcessConsumption pc : pcq.getData()) {
            if (pc.getProcessType() == ProcessType.OS_PROCESS) {
                osCpuTime += pc.getCpuTime();
                continue;
            }
            // The data comes largest first, so the first 50 apps are the top 50. Later apps are
            // skipped, while OS entries are still added to osCpuTime.
            if (++count > 50) {
                continue;
            }
            HistoricalProcessConsumptionItem item = new HistoricalProcessConsumptionItem(getContext(), pc, pcq.getQueryInterval());
            item.setOnClickListener(processClickListener);
            // Negated CPU time makes the TreeMap iterate from largest to smallest. The count, 1 to
            // 50, keeps apps with equal CPU time apart, in the data's order.
            sortMap.put((0L - pc.getCpuTime()) * 100 + count, item);
        }

        HistoricalProcessItem systemProcessItem = new HistoricalProcessItem(getContext());
        systemProcessItem.setLabel(res.getString(R.string.metrics_history_system_processes));
        systemProcessItem.setIcon(res.getDrawable(R.drawable.icon_app_system));
        // The interval is divided by 1000 before use, so an interval of 3,600,000 with osCpuTime
        // 36 gives 100 × 36 / 3600 = 1.
        float consumption = (100f * osCpuTime) / (pcq.getQueryInterval() / 1000L);
        systemProcessItem.setConsumption(consumption);
        systemProcessItem.setLine1Text(StringUtil.formatDHMS(osCpuTime, true));
        systemProcessItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, HistoricalSystemProcessesActivity.class);
                intent.putExtra("interval", displayedHours);
                context.startActivity(intent);
            }
        });
        
        // The key ends in 00, so it never equals an app key, which ends in 01 to 50. With equal
        // CPU time the system row sorts first: at 7 the system key is -700 and an app with count 3
        // gets -697.
        sortMap.put((0L - osCpuTime) * 100, systemProcessItem);
        
        removeAllViews();
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(true);
        addView(scrollView);

        spacingPx = LayoutUtil.spToPx(context, 10);
        
        LinearLayout resultLayout = new LinearLayout(context);
        resultLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = LayoutUtil.linear(true, false);
        llp.topMargin = spacingPx;
        resultLayout.setLayoutParams(llp);
        scrollView.addView(resultLayout);
        
        // Added with GONE visibility, so it takes no space in the layout.
        TextView dummyView = new TextView(context);
        dummyView.setVisibility(View.GONE);
        resultLayout.addView(dummyView);
        
        TextView topView = new TextView(context);
        topView.setText(R.string.metrics_history_top_apps_description);
        // Half of the 10sp spacing is used as padding on all sides.
        topView.setPadding(spacingPx / 2, spacingPx / 2, spacingPx / 2, spacingPx / 2);
        resultLayout.addView(topView);

        // TreeMap values come in ascending key order, which is descending CPU time.
        for (ProcessItem item : sortMap.values()) {
            resultLayout.addView(item);
        }
    }

    @Override
    public void setInterval(int intervalHours) {
        // Reloads right away; the spinner replaces the current list until the new query returns.
        displayedHours = intervalHours;
        displayData();
    }
}
