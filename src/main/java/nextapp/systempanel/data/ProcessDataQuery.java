/*
 * Builds a fresh set of ProcessData for the running processes on each call to update, merging task
 * and service details by name. Task and service lists are first indexed by name. Each process then
 * takes the matching entries from that index through a ProcessData factory. update is
 * synchronized, so concurrent calls on one instance run one at a time.
 */
package nextapp.systempanel.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.ProcessState;

public class ProcessDataQuery {
	/**
	 * Caps passed to getRunningServices and getRunningTasks; entries beyond these counts
	 * contribute no info.
	 */
	private static final int MAX_RUNNING_SERVICES = 50;
	private static final int MAX_RUNNING_TASKS = 50;
	
	private Context context;
	private ActivityManager activityManager;
	
	public ProcessDataQuery(Context context) {
		this.context = context;
		activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
    public synchronized Set<ProcessData> update(boolean includeUnknown) {
    	// Used only on the fallback path below, to keep command lines that name an installed
    	// package.
    	Map<String, PackageInfo> pkgs = PackageHome.getInstalledPackages(context, includeUnknown);
    	
		Set<ProcessData> processes = new HashSet<ProcessData>();
		List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
		List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(MAX_RUNNING_TASKS);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(MAX_RUNNING_SERVICES);
		
		// Keyed by the base activity's package but looked up by process name, so only processes
		// named after their package get task info. A later task with the same package overwrites
		// an earlier one.
		Map<String, ActivityManager.RunningTaskInfo> taskMap = new HashMap<String, ActivityManager.RunningTaskInfo>();
		for (ActivityManager.RunningTaskInfo taskInfo : taskList) {
			if (taskInfo.baseActivity != null) {
				taskMap.put(taskInfo.baseActivity.getPackageName(),  taskInfo);
			}
		}
		
		// Keyed by process name; when several services share a process, only the last one listed
		// is kept.
		Map<String, ActivityManager.RunningServiceInfo> serviceMap = new HashMap<String, ActivityManager.RunningServiceInfo>();
		for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
			if (serviceInfo.process != null) {
				serviceMap.put(serviceInfo.process, serviceInfo);
			}
		}
		
		if (SystemPanel.isActivityManagerProcessRetrievalSupported()) {
			for (ActivityManager.RunningAppProcessInfo process : processList) {
				processes.add(ProcessData.forRunningAppProcessInfo(context, process, 
						taskMap.get(process.processName), 
						serviceMap.get(process.processName)));
			}
		} else {
			List<ProcessState> processStateList = ProcessState.all(context, true);
			for (ProcessState processState : processStateList) {
				String command = processState.getCommandLine();
								
				PackageInfo packageInfo = pkgs.get(command);
				// The fallback path gets no task info, and commands with no installed package are
				// dropped.
				if (packageInfo != null) {
					processes.add(ProcessData.forProcessState(context, processState, 
							serviceMap.get(command), packageInfo));
				}
			}
		}
		
		return processes;
    }
}
