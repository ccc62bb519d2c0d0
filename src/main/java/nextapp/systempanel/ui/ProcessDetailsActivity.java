/*
 * Shows a details screen for the process passed in the launching intent under "process". The
 * screen has an info table (type, exclusion state, PID, status, service facts and current CPU and
 * memory use), then, when the full version is enabled, a history section with a per-process CPU
 * column plot and an optional comparison plot, and finally a bar of actions. onCreate reads the
 * process and calls display, which builds and installs a whole new view tree; display runs again
 * after an end-task or kill when auto-exit is off. The plot, the legend and the comparison plot
 * all follow displayedInterval. Kills run on a worker thread and return to the UI thread through
 * uiHandler.
 */
package nextapp.systempanel.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import nextapp.af.controlmenu.ControlMenu;
import nextapp.af.controlmenu.DefaultActionModel;
import nextapp.af.controlmenu.DefaultMenuModel;
import nextapp.af.controlmenu.NewLineModel;
import nextapp.af.util.InfoTable;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.Exclusions;
import nextapp.systempanel.data.ProcessControl;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.data.ProcessData.ProcessClass;
import nextapp.systempanel.device.ProcessState;
import nextapp.systempanel.meter.ColumnPlot;
import nextapp.systempanel.meter.ColumnPlotHorizontalLabel;
import nextapp.systempanel.record.ProcessQuery;

public class ProcessDetailsActivity extends BaseActivity {
    private ProcessData process;
    /**
     * Pixel size of 10 sp. It is the base unit for the margins, the padding and the minimum plot
     * height.
     */
    private int sp10;
    private DefaultActionModel compareActionModel;
    private ColumnPlot processCpuPlot;
    /**
     * Receives each legend through addLegend, and gets the interval and the query's start and end
     * times from displayData, so the axis labels match the plotted range.
     */
    private HistoryPlotManager plotManager = new HistoryPlotManager(this);
    private ControlMenu controlMenu;
    private DefaultMenuModel extMenuModel;
    private TextView exclusionState;
    /**
     * Non-null exactly while the comparison plot is shown; the compare button uses this to decide
     * whether to show or hide it.
     */
    private HistoricalPlot comparisonPlot;
    private Handler uiHandler;
    /**
     * Read from settings in display. It picks the guide layout in createPlots and the value
     * scaling in ProcessCpuUsagePlotData.getValue, so both must agree.
     */
    private boolean plotCpuProcessLogarithmic;
    /**
     * Length of the history window in hours, as the 3600 factor in displayData shows. It is
     * reloaded from settings on every display.
     */
    private int displayedInterval;
    private HistoryPlotManager.TimeMenuModel timeMenuModel;
    private ControlMenu plotControlMenu;
    private LinearLayout historyContainer;
    private ScrollView scrollView;
    private InfoTable table;
    
    /**
     * Adds the horizontal time label under the plot menu and registers it with plotManager.
     * Because createPlots calls it right after adding the menu, it sits above the CPU plot.
     */
    private void createLegend() {
        ColumnPlotHorizontalLabel legend = new ColumnPlotHorizontalLabel(this);
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
        linearParams.topMargin = sp10 / 3;
        legend.setLayoutParams(linearParams);
        historyContainer.addView(legend);
        plotManager.addLegend(legend);
    }
    
    /**
     * Needs historyContainer to exist already; display creates it just before this call. Children
     * are added in order (menu, legend, CPU plot), so a comparison plot added later lands below
     * them. It also sets plotControlMenu and compareActionModel, which showComparisonPlot and
     * displayData use.
     */
    private void createPlots() {
        Resources res = getResources();
        sp10 = LayoutUtil.spToPx(this, 10);
        boolean landscape = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        
        DisplayMetrics displayMetrics = LayoutUtil.getDisplayMetrics(this);
        // Height is the larger of a fixed sp-based size and a sixth of the screen. With sp10 = 30
        // px on a 1920 px portrait screen: max(300, 320) = 320. In landscape on 1080 px: max(210,
        // 180) = 210.
        int defaultPlotHeight = Math.max((landscape ? 7 : 10) * sp10, displayMetrics.heightPixels / 6);

        DefaultMenuModel menuModel = new DefaultMenuModel();
        
        // Routes the user's interval choice to setHistoryInterval, which saves it and requeries.
        timeMenuModel = new HistoryPlotManager.TimeMenuModel(this) {
            @Override
            public void intervalSelected(int interval) {
                setHistoryInterval(interval);
            }
        };
        timeMenuModel.setColumnCount(2);
        menuModel.addItem(timeMenuModel);
        
        compareActionModel = new DefaultActionModel(res.getString(R.string.details_compare),
                res.getDrawable(R.drawable.icon_bullet_gray), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the comparison plot: it is shown when none exists and removed otherwise.
                // reveal is true so the view scrolls to a newly shown plot.
                showComparisonPlot(comparisonPlot == null, true);
            }
        });
        menuModel.addItem(compareActionModel);
        
        plotControlMenu = UIUtil.newControlMenu(this);
        plotControlMenu.setCompactPopup(true);
        plotControlMenu.setCompact(true);
        plotControlMenu.setModel(menuModel);
        plotControlMenu.setLayoutParams(LayoutUtil.linear(true, false));
        historyContainer.addView(plotControlMenu);
        
        createLegend();
        
        processCpuPlot = new ColumnPlot(this);
        processCpuPlot.setLoadingText(res.getString(R.string.loading));
        processCpuPlot.setHeight(defaultPlotHeight);
        // Guide offsets act as distances from the top, matching getValue's log10(1000u)/3 mapping.
        // A 10% load gives log10(100)/3 ≈ 0.667, and 1 − 0.667 ≈ 0.333 is where "10%" sits. A 1%
        // load gives 0.333, so its guide sits at 0.6666.
        if (plotCpuProcessLogarithmic) {
            processCpuPlot.addHorizontalGuide(0f, "100%");
            processCpuPlot.addHorizontalGuide(0.1666f, "30%");
            processCpuPlot.addHorizontalGuide(0.3333f, "10%");
            processCpuPlot.addHorizontalGuide(0.5f, "3%");
            processCpuPlot.addHorizontalGuide(0.6666f, "1%");
        } else {
            processCpuPlot.addHorizontalGuide(0f, "100%");
            processCpuPlot.addHorizontalGuide(0.25f, "75%");
            processCpuPlot.addHorizontalGuide(0.5f, "50%");
            // Linear scale: the 25% guide at 0.75 from the top has no label.
            processCpuPlot.addHorizontalGuide(0.75f);
        }
        processCpuPlot.setLabel(res.getString(R.string.metrics_plot_label_process_cpu_activity));
        LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
        linearParams.topMargin = sp10 / 3;
        processCpuPlot.setLayoutParams(linearParams);
        historyContainer.addView(processCpuPlot);
    }
    
    /**
     * Splits the window into POINT_COUNT columns. For a 24-hour interval, 24 × 3600 / 400 = 216
     * seconds per column, and each column's CPU time is divided by that.
     */
    private void displayData() {
        float secondsPerInterval = displayedInterval * 3600f / ProcessCpuUsagePlotData.POINT_COUNT;

        ProcessQuery processQuery = ProcessQuery.previousHours(this, process.getProcessName(), displayedInterval, ProcessCpuUsagePlotData.POINT_COUNT, true);
        ProcessCpuUsagePlotData data = new ProcessCpuUsagePlotData(processQuery, secondsPerInterval);
        processCpuPlot.setData(data);
        // The query's own start and end times, not the requested hours, drive the legend, so the
        // labels match the data actually fetched.
        plotManager.update(displayedInterval, processQuery.getTimeStart(), processQuery.getTimeEnd());
        plotControlMenu.update();
        
        // Keeps the comparison plot on the same interval as the CPU plot.
        if (comparisonPlot != null) {
            comparisonPlot.setInterval(displayedInterval);
        }
    }
    
    /**
     * Runs killTask off the UI thread; force is true only from the forced-kill long-press.
     * doPostEndTask then hands control back to the UI thread.
     */
    private void doKill(final boolean force) {
        Runnable killRunnable = new Runnable() {
            public void run() {
                ProcessControl pc = new ProcessControl(ProcessDetailsActivity.this);
                pc.killTask(process, force);
                doPostEndTask();
            }
        };
        
        Thread thread = new Thread(killRunnable);
        thread.start();
    }
        
    /**
     * Posting through uiHandler lets this be called from doKill's worker thread. Depending on the
     * auto-exit setting, it either closes the screen or rebuilds it with display to show the
     * process's new state.
     */
    private void doPostEndTask() {
        uiHandler.post(new Runnable() {
            public void run() {
                Settings settings = new Settings(ProcessDetailsActivity.this);
                if (settings.isProcessDetailsAutoExitEnabled()) {
                    finish();
                } else {
                    display();
                }
            }
        });
    }
    
    /**
     * The interval is saved before requerying, so the next display call, which reads it from
     * settings, keeps the same choice.
     */
    public void setHistoryInterval(int displayedInterval) {
        Settings settings = new Settings(this);
        settings.setHistoryInterval(displayedInterval);
        this.displayedInterval = displayedInterval;
        displayData();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler();
        sp10 = LayoutUtil.spToPx(this, 10);
        
        // The intent must carry a ProcessData under "process". If there are no extras, get throws
        // NullPointerException, and a missing key leaves process null for display.
        process = (ProcessData) getIntent().getExtras().get("process");
        
        display();
    }
    
    /**
     * Builds a complete new layout and installs it with setContentView, so every call replaces the
     * table, the plots and both menus. The log-scale flag and the interval are refreshed from
     * settings first.
     */
    private void display() {
        Resources res = getResources();
        Settings settings = new Settings(this);
        
        plotCpuProcessLogarithmic = settings.isPlotCpuProcessLogarithmic();
        displayedInterval = settings.getHistoryInterval();

        PackageManager pm = getPackageManager();
        Drawable icon = null;
        
        // The process name is looked up as a package name. NameNotFoundException leaves icon null,
        // and that null is passed to ProcessData.getIcon as the fallback.
        try {
            PackageInfo packageInfo = pm.getPackageInfo(process.getProcessName(), 0);
            icon = packageInfo.applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException nnfe) { /* Ok. */ }
        
        boolean exists = process.exists();
        int pid = process.getPid();
        ProcessState processState = ProcessState.forPid(this, pid);
        // Without a readable state, both times are 0; every row that uses them is gated on
        // processState being non-null.
        long startTime = processState == null ? 0 : processState.getStartTime();
        long dStartTime = processState == null ? 0 : System.currentTimeMillis() - startTime;
        
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        
        scrollView = new ScrollView(this);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setLayoutParams(LayoutUtil.linear(true, true, 1));
        mainLayout.addView(scrollView);
        
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);
        
        CharSequence processTitle = process.getDisplayName();
        CharSequence processDescription = process.getProcessName();
        // When the display name equals the process name, the description is dropped so the banner
        // does not repeat the same text.
        if (processTitle != null && processTitle.equals(processDescription)) {
            processDescription = null;
        }

        Drawable processIcon = ProcessData.getIcon(process.getProcessName(), res, icon);
        
        AppBanner banner = new AppBanner(this, processTitle, processIcon, processDescription);
        banner.setPadding(0,0,0,LayoutUtil.spToPx(this, 10));
        contentLayout.addView(banner);
        
        table = UIUtil.newListInfoTable(this);
        contentLayout.addView(table);
        
        table.addHeader(res.getString(R.string.details_header_process));
        
        // UNKNOWN gets no type row; every class other than LINUX and SYSTEM is shown as an
        // application.
        if (process.getProcessClass() != ProcessClass.UNKNOWN) {
            int processTypeText;
            switch (process.getProcessClass()) {
            case LINUX:
                processTypeText = R.string.details_type_linux;
                break;
                
            case SYSTEM:
                processTypeText = R.string.details_type_internal;
                break;
                
            default:
                processTypeText = R.string.details_type_application;
                break;
            }
            table.addTextItem(res.getString(R.string.details_type), res.getString(processTypeText));
        }
        
        LinearLayout exclusionStateContainer = new LinearLayout(this);
        exclusionState = new TextView(this);
        exclusionState.setTextColor(0xffffffff);
        exclusionState.setTypeface(null, Typeface.BOLD);
        exclusionState.setPadding(sp10, 0, sp10, 0);
        exclusionStateContainer.addView(exclusionState);
        // exclusionState must be created before this call; the exclude action calls it again after
        // each toggle.
        updateExclusionState();
        table.addItem(res.getString(R.string.details_excluded), exclusionStateContainer);
        
        // PID and start time are listed only for a process that still exists, the start time only
        // when its state could be read.
        if (exists) {
            table.addTextItem(res.getString(R.string.details_pid), String.valueOf(pid));
        }
        table.addTextItem(res.getString(R.string.details_process_name), process.getProcessName());
        table.addTextItem(res.getString(R.string.details_status), process.getStatusText(res, true));
        if (exists && processState != null) {
            table.addTextItem(res.getString(R.string.details_start_time), StringUtil.formatDateTime(this, startTime));
        }
        if (process.isRunningTask()) {
            table.addTextItem(res.getString(R.string.details_activities), res.getString(R.string.details_activities_value_format, process.getTotalActivityCount(), process.getRunningActivityCount()));
        }
        
        if (process.isService()) {
            table.addHeader(res.getString(R.string.details_header_service));
            table.addTextItem(res.getString(R.string.details_service_priority), res.getString(process.isServiceForeground() ? R.string.details_service_priority_high : R.string.details_service_priority_normal));
            
            long elapsedRealtime = SystemClock.elapsedRealtime(); 
            long uptime = SystemClock.uptimeMillis();
            long currentTime = System.currentTimeMillis();
            
            // Service start is on the elapsedRealtime clock, so it is turned into wall time by
            // subtracting the elapsed gap from now. Start 20000 with elapsed 50000 means 30000 ms
            // ago, shown as currentTime − 30000.
            if (process.getServiceStartTime() != 0) {
                long timeAgo = elapsedRealtime - process.getServiceStartTime();
                table.addTextItem(res.getString(R.string.details_service_start_time), StringUtil.formatDateTime(this, currentTime - timeAgo));
            }
            
            if (process.getServiceLastActivityTime() != 0) {
                // Last activity is on the uptimeMillis clock, and the gap is cut to whole seconds
                // for formatDHMS. Uptime 900000 and last activity 840000 give 60 s ago.
                long timeAgo = (uptime - process.getServiceLastActivityTime() ) / 1000;
                table.addTextItem(res.getString(R.string.details_service_last_activity), res.getString(R.string.generic_time_ago, 
                        StringUtil.formatDHMS((int) timeAgo, true)));
            }
            
            table.addTextItem(res.getString(R.string.details_service_client_count), String.valueOf(process.getServiceClientCount()));
            table.addTextItem(res.getString(R.string.details_service_crash_count), String.valueOf(process.getServiceCrashCount()));
            
        }
        
        if (processState != null && exists) {
            table.addHeader(res.getString(R.string.details_header_current_session));
            table.addSubheader(res.getString(R.string.details_header_cpu));
            table.addTextItem(res.getString(R.string.details_cpu_total_time), StringUtil.formatDHMS(processState.getCpuTime(), true));
            table.addTextItem(res.getString(R.string.details_time_since_start), StringUtil.formatDHMS((int) (dStartTime / 1000), true));
            // CPU time is in seconds (it goes to formatDHMS just like dStartTime / 1000). It is
            // turned into ms and into a percentage of the time since start: 30 s over 600000 ms
            // gives 30 × 1000 × 100 / 600000 = 5%.
            table.addTextItem(res.getString(R.string.details_cpu_average_consumption), StringUtil.formatDecimal1((processState.getCpuTime() * 1000f * 100f / dStartTime)) + "%");
            table.addSubheader(res.getString(R.string.details_header_memory));
            table.addTextItem(res.getString(R.string.details_memory_resident), StringUtil.formatMemory(processState.getResidentMemory()));
            table.addTextItem(res.getString(R.string.details_memory_shared), StringUtil.formatMemory(processState.getSharedMemory()));
            table.addTextItem(res.getString(R.string.details_memory_effective), StringUtil.formatMemory(processState.getResidentNonSharedMemory()));
        }

        table.addHeader(res.getString(R.string.details_header_historical_consumption));
        
        // The history section exists only in the full version; otherwise a single text row
        // replaces it.
        if (SystemPanel.isFullVersionEnabled(settings)) {
            historyContainer = new LinearLayout(this);
            historyContainer.setBackgroundColor(0xff000000);
            historyContainer.setOrientation(LinearLayout.VERTICAL);
            table.addItem(historyContainer);
            
            // When the service setting is off, a notice is placed above the plots in the same
            // container.
            if (!settings.isServiceEnabled()) {
                TextView warning = new TextView(this);
                warning.setText(R.string.metrics_history_inactive);
                
                LinearLayout.LayoutParams linearParams = LayoutUtil.linear(true, false);
                linearParams.bottomMargin = linearParams.topMargin = sp10 / 2;
                warning.setLayoutParams(linearParams);
                
                historyContainer.addView(warning);
            }
            
            // Must run before showComparisonPlot and displayData, both of which use the menu and
            // the plot it creates.
            createPlots();
            
            if (settings.isProcessDetailsCompareEnabled()) {
                // Restores the saved comparison state without scrolling (reveal false), since the
                // screen is just being built.
                showComparisonPlot(true, false);
            }
            
            displayData();
        } else {
            table.addTextItem(null, res.getString(R.string.details_historical_consumption_lite));
        }
        
        // Control Menu
        controlMenu = UIUtil.newControlMenu(this);
        controlMenu.setCompactWhenPossible(true);
        controlMenu.setLayoutParams(LayoutUtil.linear(true, false));
        mainLayout.addView(controlMenu);
        
        DefaultMenuModel mainMenuModel = new DefaultMenuModel();
        

        DefaultActionModel excludeItem = new DefaultActionModel(res.getString(R.string.exclude), 
                res.getDrawable(R.drawable.icon_exclude), new View.OnClickListener() {
            public void onClick(View view) {
                // The button is already disabled for classes that are not excludable; the SYSTEM
                // check also guards the handler. Each click flips the stored exclusion and
                // refreshes the label.
                if (process.getProcessClass() != ProcessClass.SYSTEM) {
                    boolean excluded = Exclusions.isExcluded(ProcessDetailsActivity.this, process.getProcessName());
                    Exclusions.setExcluded(ProcessDetailsActivity.this, process.getProcessName(), !excluded);
                    updateExclusionState();
                }
            }});
        if (!process.getProcessClass().isExcludable()) {
            excludeItem.setEnabled(false);
        }
        mainMenuModel.addItem(excludeItem);
        
        DefaultActionModel endTaskItem = new DefaultActionModel(res.getString(R.string.end_task), 
            res.getDrawable(R.drawable.icon_stop), new View.OnClickListener() {
        public void onClick(View view) {
            UIAction.endProcess(ProcessDetailsActivity.this, process, new UIAction.OnOperationCompleteListener() {
                public void onOperationComplete() {
                    doPostEndTask();
                }
            });
        }});
        // Ending a task needs a live, non-Linux process; otherwise the action stays visible but
        // disabled.
        if (!process.exists() || process.getProcessClass() == ProcessClass.LINUX) {
            endTaskItem.setEnabled(false);
        }
        mainMenuModel.addItem(endTaskItem);
        
        extMenuModel = new DefaultMenuModel(res.getString(R.string.menu), res.getDrawable(R.drawable.icon_menu));
        mainMenuModel.addItem(extMenuModel);
        // Root-only kill actions. A short click only shows a toast asking the user to hold; the
        // kill runs on long click, and the listener returns true to consume it.
        if (settings.isRootEnabled()) {
            DefaultActionModel killAction = new DefaultActionModel(res.getString(R.string.kill_task), res.getDrawable(R.drawable.icon_kill_task_as_root), new View.OnClickListener() {
                public void onClick(View view) {
                    Toast.makeText(ProcessDetailsActivity.this, R.string.toast_hold_to_kill, Toast.LENGTH_SHORT).show();
                }
            });
            killAction.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    doKill(false);
                    return true;
                }
            });
            extMenuModel.addItem(killAction);

            DefaultActionModel forceKillAction = new DefaultActionModel(res.getString(R.string.kill9_task), res.getDrawable(R.drawable.icon_kill_task_as_root), new View.OnClickListener() {
                public void onClick(View view) {
                    Toast.makeText(ProcessDetailsActivity.this, R.string.toast_hold_to_kill, Toast.LENGTH_SHORT).show();
                }
            });
            forceKillAction.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    doKill(true);
                    return true;
                }
            });
            extMenuModel.addItem(forceKillAction);
            
            // Puts the root actions on their own row, apart from the general ones below.
            extMenuModel.addItem(new NewLineModel());
        }
        
        
        DefaultActionModel openAction = new DefaultActionModel(res.getString(R.string.open), res.getDrawable(R.drawable.icon_play), new View.OnClickListener() {
            public void onClick(View view) {
                UIAction.openTask(ProcessDetailsActivity.this, process.getProcessName());
            }
        });
        extMenuModel.addItem(openAction);
        if (process.getProcessClass() == ProcessClass.LINUX) {
            openAction.setEnabled(false);
        }

        DefaultActionModel installerAction = new DefaultActionModel(res.getString(R.string.options_menu_item_installer), res.getDrawable(R.drawable.icon_installer), new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ProcessDetailsActivity.this, InstallerPackageActivity.class);
                intent.putExtra(InstallerPackageActivity.EXTRA_PACKAGE_NAME, process.getProcessName());
                startActivity(intent);
            }
        });
        // The installer view needs a package (not a Linux process) and the full version.
        if (process.getProcessClass() == ProcessClass.LINUX || !SystemPanel.isFullVersionEnabled(settings)) {
            installerAction.setEnabled(false);
        }
        extMenuModel.addItem(installerAction);
        
        if (SystemPanel.PROCESS_CONTROL_PANEL_SUPPORT) {
            DefaultActionModel controlPanelAction = new DefaultActionModel(res.getString(R.string.details_control_panel), res.getDrawable(R.drawable.icon_app_internal), new View.OnClickListener() {
                public void onClick(View view) {
                    UIAction.openPackageControlPanel(ProcessDetailsActivity.this, process.getProcessName());
                }
            });
            extMenuModel.addItem(controlPanelAction);
            if (process.getProcessClass() == ProcessClass.LINUX) {
                controlPanelAction.setEnabled(false);
            }
        }
        
        // This hides the extended menu from the bar; onMenuKey can still open it.
        if (!settings.isMenuButtonEnabled()) {
            controlMenu.setItemVisible(extMenuModel, false);
        }
     
        controlMenu.setModel(mainMenuModel);
        
        setContentView(mainLayout);
    }
    
    /**
     * Opens or closes the extended menu, the same model that may be hidden from the bar.
     */
    @Override
    public void onMenuKey(int keyCode, KeyEvent event){
        controlMenu.openCloseMenu(extMenuModel);
    }
    
    /**
     * Always removes an existing plot first, so showing it again creates a fresh plot at the
     * bottom of historyContainer. The state is saved so display restores it. The method is
     * synchronized together with the posted scroll, and it sets the compare icon green when shown
     * and gray when hidden.
     */
    private synchronized void showComparisonPlot(boolean state, final boolean reveal) {
        if (comparisonPlot != null) {
            historyContainer.removeView(comparisonPlot);
            comparisonPlot = null;
        }
        
        if (state) {
            comparisonPlot = new HistoricalPlot(this, true);
            historyContainer.addView(comparisonPlot);
            comparisonPlot.setInterval(displayedInterval);
            if (reveal) {
                final HistoricalPlot plot = comparisonPlot;
                // Posted rather than run at once, so the scroll happens on a later pass of the UI
                // loop, after the new plot has been measured. It takes the same lock as this method.
                uiHandler.post(new Runnable() {
                    public void run() {
                        synchronized(ProcessDetailsActivity.this) {
                            // Scrolls down by the plot's measured height so the newly added plot
                            // comes into view.
                            scrollView.smoothScrollBy(0, plot.getMeasuredHeight());
                        }
                    }
                });
            }
        }
        
        Settings settings = new Settings(this);
        settings.setProcessDetailsCompareEnabled(state);
        compareActionModel.setIcon(getResources().getDrawable(state ? R.drawable.icon_bullet_green : R.drawable.icon_bullet_gray));
        
        // Refreshes the menu so the changed compare icon is drawn.
        plotControlMenu.update();
    }
    
    /**
     * SYSTEM and LINUX processes always show the internal label whatever Exclusions holds; every
     * other class shows yes or no from Exclusions, each with its own background color.
     */
    private void updateExclusionState() {
        if (process.getProcessClass() == ProcessClass.SYSTEM || process.getProcessClass() == ProcessClass.LINUX) {
            exclusionState.setText(getResources().getString(R.string.details_excluded_internal));
            exclusionState.setBackgroundColor(0xff9f3f5f);
        } else {
            boolean excluded = Exclusions.isExcluded(this, process.getProcessName());
            exclusionState.setText(getResources().getString(excluded ? R.string.capital_yes : R.string.capital_no));
            exclusionState.setBackgroundColor(excluded ? 0xff37a6c3 : 0xffc36737);
        }
    }
    
    /**
     * Adapts a ProcessQuery to the column plot. Each index is one time bucket of
     * secondsPerInterval seconds, and values run on a 0 to 1 scale.
     */
    private class ProcessCpuUsagePlotData extends ColumnPlot.AbstractData {
        public static final int POINT_COUNT = 400;
        
        private float secondsPerInterval;
        private ProcessQuery query;
        
        public ProcessCpuUsagePlotData(ProcessQuery query, float secondsPerInterval) {
            this.query = query;
            this.secondsPerInterval = secondsPerInterval;
        }

        @Override
        public float getValue(int index) {
            // Share of the bucket spent on CPU: 54 s in a 216 s bucket gives 0.25. In log mode,
            // 1000u moves 0.1% to 100% onto 0 to 1 (0.25 becomes log10(250)/3 ≈ 0.80). Inputs
            // below 0.001 come out negative, and 0 gives negative infinity from Math.log10.
            float u = query.get(index).getCpuTime() / secondsPerInterval;
            if (plotCpuProcessLogarithmic) {
                u = (float) Math.log10(1000 * u) / 3;
            }
            return u;
        }

        @Override
        public float getMin() {
            return 0;
        }

        @Override
        public float getMax() {
            return 1.0f;
        }
        
        @Override
        public float getOrigin() {
            return 0;
        }

        @Override
        public int size() {
            return query.size();
        }
    }
}
