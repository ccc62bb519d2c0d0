/*
 * Shows the device's processes as a scrolling list of ProcessItem rows, with a centered spinner
 * while data loads. update swaps in the spinner and starts a background thread that runs the
 * ProcessDataQuery and posts displayProcesses to the UI handler. displayProcesses rebuilds every
 * row along with optional category headers, CPU meters and a warning banner, then swaps the scroll
 * view back in. Row clicks and context-menu requests go to the listener interfaces together with
 * the row's ProcessData, which is read from the view tag. updateMeters refreshes the per-pid
 * meters recorded by the latest rebuild.
 */
package nextapp.systempanel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import nextapp.af.AndroidEnvironment;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.Exclusions;
import nextapp.systempanel.data.ProcessData;
import nextapp.systempanel.data.ProcessDataQuery;
import nextapp.systempanel.device.ProcessMonitor;
import nextapp.systempanel.device.ProcessState;
import nextapp.systempanel.meter.VLineMeter;

public class ProcessList extends FrameLayout {
    private ProcessDataQuery query;
    
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private LinearLayout itemLayout;
    private OnClickListener onClickListener;
    private OnCreateContextMenuListener onCreateContextMenuListener;
    
    /**
     * Holds the load in progress or the last one that finished; update checks it so that only one
     * query thread runs at a time.
     */
    private UpdateRunnable updateRunnable;
    
    /**
     * Each row's tag holds its ProcessData, set in displayProcesses, so one shared listener serves
     * every row.
     */
    private View.OnClickListener processClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProcessData processData = (ProcessData) v.getTag();
            if (onClickListener != null) {
                onClickListener.onClick(ProcessList.this, processData);
            }
        }
    };
    
    /**
     * Records the row's process in selectedProcess before forwarding the request.
     */
    private View.OnCreateContextMenuListener processContextMenuListener = new View.OnCreateContextMenuListener() {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            selectedProcess = (ProcessData) v.getTag();
            if (onCreateContextMenuListener != null) {
                onCreateContextMenuListener.onCreateContextMenu(menu, v, menuInfo, selectedProcess);
            }
        }
    };
    
    private ProcessData selectedProcess = null;
    /**
     * Starts empty, so updateMeters has nothing to refresh before the first rebuild.
     * displayProcesses replaces the whole map at its end rather than editing it.
     */
    private Map<Integer, VLineMeter> pidToCpuMeter = Collections.emptyMap();

    private int sp10;
    /**
     * Read once at construction, so a changed setting takes effect only in a new ProcessList.
     */
    private boolean appCpuMonitorEnabled;
    
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper.
     */
    private Handler uiHandler = new Handler();
    
    public ProcessList(Context context) {
        super(context);
        
        query = new ProcessDataQuery(context);
        
        progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);
        
        scrollView = new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(true);

        itemLayout = new LinearLayout(context);
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        
        scrollView.addView(itemLayout);
        
        sp10 = LayoutUtil.spToPx(context, 10);
        
        ProcessMonitor.reset();
        
		Settings settings = new Settings(context);
        appCpuMonitorEnabled = settings.isAppCpuMonitorEnabled();
        
        // Starts the first load, so the spinner shows as soon as the view exists.
        update();
    }
    
    /**
     * Runs through the handler with the query result and rebuilds everything from scratch; it is
     * synchronized like update.
     */
    private synchronized void displayProcesses(Set<ProcessData> processSet) {
    	Context context = getContext();
    	Resources res = getResources();
    
    	// Copying into a TreeSet orders the rows by ProcessData's natural ordering, which also
    	// decides how the categories fall under headers.
    	Set<ProcessData> set = new TreeSet<ProcessData>();
    	set.addAll(processSet);

        boolean categoryMode = SystemPanel.isActivityManagerProcessRetrievalSupported();
        
        itemLayout.removeAllViews();
        
        ProcessData.ProcessClass lastRenderedProcessClass = null;
        
        Settings settings = new Settings(context);
        boolean showInternal = settings.isSystemProcessesEnabled();
        boolean showCpuTime = settings.isAppCpuTimeEnabled();
        boolean showStatus = settings.isAppStatusEnabled();
        // A new local map is filled and assigned to the field only after all rows exist, so
        // updateMeters never sees a half-built map.
        Map<Integer, VLineMeter> pidToCpuMeter = new HashMap<Integer, VLineMeter>();

        List<ProcessState> processStateList = ProcessState.all(context, true);
        Map<Integer, ProcessState> processStateMap = new HashMap<Integer, ProcessState>();
        for (ProcessState processState : processStateList) {
        	processStateMap.put(processState.getPid(), processState);
        }

        for (ProcessData process : set) {
        	
        	ProcessData.ProcessClass processClass = process.getProcessClass();
            // Skipped system processes never reach the header logic, so no system header is drawn
            // while they are hidden.
            if (categoryMode && !showInternal && processClass == ProcessData.ProcessClass.SYSTEM) {
                continue;
            }
            if (categoryMode) {
                // A header is added whenever the class differs from the last rendered row. For
                // example, ACTIVE, ACTIVE, INACTIVE gives headers before the first and third rows,
                // so each class gets one header only if the ordering keeps that class together.
                if (lastRenderedProcessClass != processClass) {
                    renderLabel(processClass);
                    lastRenderedProcessClass = processClass;
                }
            }

            // A pid missing from the state snapshot gets a fresh state, so later code needs no
            // null check. Its memory and CPU figures appear only when its status is STATUS_OK.
            ProcessState processState = processStateMap.get(process.getPid());
            if (processState == null) {
            	processState = new ProcessState(process.getPid());
            }
            
            ProcessItem processItem = new ProcessItem(context);
            processItem.setTag(process);
            processItem.setProcessClass(process.getProcessClass());
            processItem.setOnClickListener(processClickListener);
            processItem.setOnCreateContextMenuListener(processContextMenuListener);
            processItem.setIcon(ProcessData.getIcon(process.getProcessName(), res, process.getIcon()));
            processItem.setLabel(process.getDisplayName());
            
            // Only non-system processes are checked against the exclusion list for the badge.
            if (process.getProcessClass() != ProcessData.ProcessClass.SYSTEM) {
                if (Exclusions.isExcluded(context, process.getProcessName())) {
                    processItem.setExcluded(true);
                }
            }
      
            // Built as "<service tag> <status>, <memory>, CPU: <time>", with each part dropped
            // when its setting is off or its data is missing. For example, a service with status
            // shown, an OK state and CPU time enabled gets all four parts.
            StringBuilder line1 = new StringBuilder();

            if (process.isService()) {
                line1.append(res.getString(R.string.status_tag_service));
                line1.append(" ");
            }
            
            if (showStatus && processClass != ProcessData.ProcessClass.SYSTEM) {
            	String statusText = process.getStatusText(res, false);
            	if (statusText != null) {
                    line1.append(statusText);
                    line1.append(", "); 
            	}
            }

            // Memory and CPU details are only available when the process state was read successfully
            if (processState.getStatus() == ProcessState.STATUS_OK) {
	            line1.append(StringUtil.formatMemory(processState.getResidentNonSharedMemory()));
	            
	            if (showCpuTime) {
	                line1.append(", CPU: ");
	                line1.append(StringUtil.formatDHMS(processState.getCpuTime(), true));
	            }
            }
            
            processItem.setLine1Text(line1);

            // When enabled, each row gets a 10sp by 48sp meter inserted before its icon, and its
            // pid is mapped to that meter for updateMeters. With sp10 at 30 pixels, the margins
            // are 15 on the left and 7 at top and bottom, since the integer division truncates.
            if (appCpuMonitorEnabled) {
                VLineMeter cpuUseMeter = new VLineMeter(context);
                LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(false, false);
                layoutParams.leftMargin = sp10 / 2;
                layoutParams.topMargin = sp10 / 4;
                layoutParams.bottomMargin = sp10 / 4;
                cpuUseMeter.setLayoutParams(layoutParams);
                cpuUseMeter.setBackground(0x7f000000);
                cpuUseMeter.setForeground(0x7fffffff);
                cpuUseMeter.setBorder(0x3fafafaf);
                cpuUseMeter.setWidth(TypedValue.COMPLEX_UNIT_SP, 10);
                cpuUseMeter.setHeight(TypedValue.COMPLEX_UNIT_SP, 48);
                processItem.addLeadingView(cpuUseMeter);
                pidToCpuMeter.put(process.getPid(), cpuUseMeter);
            }
            
            itemLayout.addView(processItem);
        }
        
        // The scroll view is detached while the spinner shows, so it is swapped back in here; if
        // it is already attached, the rebuilt rows simply replace the old ones.
        if (scrollView.getParent() == null) {
            removeAllViews();
            addView(scrollView);
        }
        
        this.pidToCpuMeter = pidToCpuMeter;

        // On SDK 24 and up, with root disabled, a result of one process or none adds a red banner
        // built from the warning_nougat_process strings. The banner goes in at index 0, above all
        // rows and headers.
        if (AndroidEnvironment.SDK >= 24 && set.size() <= 1 && !settings.isRootEnabled()) {
            LinearLayout warningLayout = new LinearLayout(context);
            warningLayout.setOrientation(LinearLayout.VERTICAL);
            warningLayout.setPadding(sp10, sp10, sp10, sp10);
            warningLayout.setBackgroundColor(0xffaf2f2f);

            TextView text = new TextView(context);
            text.setTextColor(0xFFFFFFFF);
            text.setTextSize(25);
            text.setText(R.string.warning_nougat_process_title);
            warningLayout.addView(text);

            text = new TextView(context);
            text.setTextColor(0xFFFFFFFF);
            text.setText(R.string.warning_nougat_process_message);
            warningLayout.addView(text);

            LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
            layoutParams.bottomMargin = sp10;
            warningLayout.setLayoutParams(layoutParams);
            
            itemLayout.addView(warningLayout, 0);
        }
    }
    
    /**
     * Adds one header for the given class. ACTIVE gets no top margin and the other classes get
     * half of sp10; any other value adds nothing.
     */
    private void renderLabel(ProcessData.ProcessClass processClass) {
        TextView label = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = LayoutUtil.linear(true, false);
        switch(processClass) {
        case INACTIVE:
            layoutParams.topMargin = sp10 / 2;
            label.setText(R.string.process_list_header_inactive);
            label.setBackgroundColor(0xFF0f2233);
            break;
        case SERVICE_ONLY:
            layoutParams.topMargin = sp10 / 2;
            label.setText(R.string.process_list_header_service_only);
            label.setBackgroundColor(0xFF0f0f33);
            break;
        case SYSTEM:
            layoutParams.topMargin = sp10 / 2;
            label.setText(R.string.process_list_header_system);
            label.setBackgroundColor(0xFF330f0f);
            break;
        case ACTIVE:
            label.setText(R.string.process_list_header_active);
            label.setBackgroundColor(0xFF222222);
            break;
        default:
        	return;
        }
        label.setPadding(sp10, sp10 / 3, sp10, sp10 / 3);
        label.setTextColor(0xFFFFFFFF);
        label.setLayoutParams(layoutParams);
        itemLayout.addView(label);        
    }
    
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnCreateContextMenuListener(OnCreateContextMenuListener onCreateContextMenuListener) {
        this.onCreateContextMenuListener = onCreateContextMenuListener;
    }
    
    /**
     * Swaps in the spinner, removing the scroll view, but only when the spinner is not already
     * shown.
     */
    private void showSpinner() {
        if (progressBar.getParent() == null) {
            removeAllViews();
            addView(progressBar);
        }
    }
    
    /**
     * Always shows the spinner, but starts a new thread only when no load is running. A call made
     * during a load is served by that load's result, which then replaces the spinner.
     */
    public synchronized void update() {
        showSpinner();
        if (updateRunnable == null || updateRunnable.complete) {
            updateRunnable = new UpdateRunnable();
            new Thread(updateRunnable).start();
        }
    }
    
    /**
     * First asks ProcessMonitor, on the calling thread, to refresh the pids that currently have
     * meters. It then posts a runnable that pushes each pid's usage into its meter on the
     * handler's thread, where the views are changed.
     */
    public void updateMeters() {
        if (appCpuMonitorEnabled) {
            ProcessMonitor.update(getContext(), pidToCpuMeter.keySet());
            synchronized (uiHandler) {
	            uiHandler.post(new Runnable() {
	            	public void run() {
	            		// The field is read when the runnable runs, so if a rebuild happens in
	            		// between, the new map's meters are the ones updated.
	            		for (int pid : pidToCpuMeter.keySet()) {
	            			VLineMeter cpuMeter = pidToCpuMeter.get(pid);
	            			if (cpuMeter != null) {
	            				cpuMeter.setValue(ProcessMonitor.getUsage(pid));
	            			}
	            		}
	            	}
	            });
            }
        }
    }
    
    /**
     * complete is set in a finally block, so a query that throws still lets the next update start
     * a new thread. The display itself happens later, through the handler.
     */
    private class UpdateRunnable implements Runnable {
        boolean complete = false;
        
        public void run() {
            try {
                final Set<ProcessData> processDataSet = query.update(true);
                uiHandler.post(new Runnable() {
                    public void run() {
                        displayProcesses(processDataSet);
                    }
                });
            } finally {
                complete = true;
            }
        }
    }
    
    public interface OnClickListener {
        public void onClick(ProcessList processList, ProcessData processData);
    }
    
    public interface OnCreateContextMenuListener {
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo, ProcessData processData);
    }
}
