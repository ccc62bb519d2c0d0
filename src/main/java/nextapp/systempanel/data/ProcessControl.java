/*
 * Ends Android app processes, either one by name or in bulk under a mode constant, and can kill a
 * single process by PID through a root shell. endAllTasks gathers candidates from the
 * ActivityManager when SystemPanel reports that process retrieval is supported. Otherwise it takes
 * ProcessState entries whose command line names an installed package. Each candidate passes
 * through the private endTask, which filters by mode, importance, process class and user
 * exclusions. The app's own package is always skipped there and is handled once, after the loop.
 * killTask is separate: it feeds a kill command to an su shell and toasts the outcome.
 */
package nextapp.systempanel.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.systempanel.R;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.ProcessState;

public class ProcessControl {
	/**
	 * Modes for endAllTasks, from least to most sweeping. 1 ends only empty processes and 2 adds
	 * background ones. 3 ends every non-system process the user has not excluded, 4 ignores user
	 * exclusions, and 5 also ends system-class processes.
	 */
	public static final int END_INACTIVE = 1;
	public static final int END_INACTIVE_BACKGROUND = 2;
	public static final int END_ALL = 3;
	public static final int END_ALL_EXCLUDED = 4;
	public static final int END_ALL_EXCLUDED_SYSTEM = 5;
	
	/**
	 * Names the private endTask skips in every mode, checked before the mode switch; the public
	 * endTask(String) does not consult it.
	 */
	private static Set PERMANENT_EXCLUSION_SET;
	static {
		Set<String> exclusions = new HashSet<String>();
		
		// Processes that are never ended, regardless of mode.
		exclusions.add("com.motorola.usb");
		
		PERMANENT_EXCLUSION_SET = Collections.unmodifiableSet(exclusions);
	}
	
	private final ActivityManager activityManager;
	private final Context context;
	/**
	 * Never null (empty when the package name is null), so the equals check in endTask cannot
	 * throw.
	 */
	private final String selfProcessName;
	
	public ProcessControl(Context context) {
		this.context = context;
		String pn = context.getPackageName();
		if (pn == null) {
			pn = "";
		}
		this.selfProcessName = pn;
		this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}
	
	/**
	 * Linear scan for an exact name match; entries with a null name are skipped, and false is
	 * returned when nothing matches.
	 */
	public boolean isTaskRunning(String processName) {
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appInfo : processes) {
			if (appInfo.processName != null && appInfo.processName.equals(processName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * No exclusion, mode or self check here, unlike the private overload.
	 */
	public void endTask(String processName) {
		activityManager.restartPackage(processName);
	}
	
	private void endTask(String processName, ProcessData.ProcessClass processClass, int importance, int mode) {
		if (selfProcessName.equals(processName) || PERMANENT_EXCLUSION_SET.contains(processName)) {
			return;
		}
		
		// A mode outside 1..5 matches no case and ends nothing.
		switch(mode) {
		case END_INACTIVE:
			if (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY && 
					(!Exclusions.isExcluded(context, processName))) { 
				activityManager.restartPackage(processName);
			}
			break;
		case END_INACTIVE_BACKGROUND:
			if ((importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY || 
					importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) && 
					(!Exclusions.isExcluded(context, processName))) { 
				activityManager.restartPackage(processName);
			}
			break;
		case END_ALL:
			if (processClass != ProcessData.ProcessClass.SYSTEM && (!Exclusions.isExcluded(context, processName))) { 
				activityManager.restartPackage(processName);
			}
			break;
		case END_ALL_EXCLUDED:
			if (processClass != ProcessData.ProcessClass.SYSTEM) {
				activityManager.restartPackage(processName);
			}
			break;
		case END_ALL_EXCLUDED_SYSTEM:
			activityManager.restartPackage(processName);
			break;
		}		
	}
	
	public void endAllTasks(int mode) {
		String selfProcessName = context.getPackageName();
		if (selfProcessName == null) {
			selfProcessName = "";
		}

		if (SystemPanel.isActivityManagerProcessRetrievalSupported()) {
			// Standard mechanism
			List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo process : processList) {
				// No task or service info is passed, so the class comes only from the package
				// lookup and name rules and ends up SYSTEM or INACTIVE.
				ProcessData processData = ProcessData.forRunningAppProcessInfo(context, process, null, null);
				endTask(process.processName, processData.getProcessClass(), process.importance, mode);				
			}
		} else {
			Map<String, PackageInfo> installedPackages = PackageHome.getInstalledPackages(context, true);
			List<ProcessState> processList = ProcessState.all(context, true);
			for (ProcessState processState : processList) {
				String command = processState.getCommandLine();
				
				// Only command lines equal to an installed package name are candidates, so plain
				// native processes are never ended here.
				PackageInfo packageInfo = installedPackages.get(command);
				if (packageInfo != null) {
					// Importance 0 matches neither IMPORTANCE_EMPTY nor IMPORTANCE_BACKGROUND, so
					// modes 1 and 2 end nothing on this path. The null class is never SYSTEM, so
					// modes 3 and 4 treat every candidate as non-system.
					endTask(command, null, 0, mode);
				}
			}
		}
		
		// Modes 1 and 2 never end the own package; the loop above always skipped it, so this is
		// the only place it can be ended.
		switch(mode) {
		case END_ALL:
			if (!Exclusions.isExcluded(context, selfProcessName)) { 
				activityManager.restartPackage(selfProcessName);
			}
			break;
		case END_ALL_EXCLUDED:
		case END_ALL_EXCLUDED_SYSTEM:
			activityManager.restartPackage(selfProcessName);
			break;
		}
	}
	
	/**
	 * Runs su, writes one kill line and exit to its stdin, and waits for the shell. brute adds -9
	 * (SIGKILL); otherwise kill sends its default SIGTERM.
	 */
	public void killTask(ProcessData processData, boolean brute) {
		DataOutputStream processOutput = null;
		try {
			Process shellProcess = Runtime.getRuntime().exec("su");
	        processOutput = new DataOutputStream(shellProcess.getOutputStream()); 
	        if (brute) {
	        	processOutput.writeBytes("kill -9 " + processData.getPid() + "\n");
	        } else {
	        	processOutput.writeBytes("kill " + processData.getPid() + "\n");
	        }
	        processOutput.writeBytes("exit\n");
	        processOutput.flush();
	        String message = null;
	        try {
	        	shellProcess.waitFor();
	        	int code = shellProcess.exitValue();
	        	// Any exit status other than 255 is reported as success. A 255 status or an
	        	// interrupted wait leaves message null, which produces the failure toast below.
	        	if (code != 255) {
	        		message = context.getString(R.string.toast_killed_process_prefix) + " " + processData.getProcessName();
	        	}
	        } catch (InterruptedException e) {
	        	// This shouldn't happen.
	        }
        	if (message == null) {
        		message = context.getString(R.string.toast_unable_to_kill_process_prefix) + " " + processData.getProcessName();
        	}
	        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.w(SystemPanel.LOG_TAG, "Failed to perform task kill for PID " + processData.getPid() + ".", e);
		} catch (RuntimeException e) {
			Log.w(SystemPanel.LOG_TAG, "Failed to perform task kill for PID " + processData.getPid() + ".", e);
		} finally {
			if (processOutput != null) {
				try {
					processOutput.close();
				} catch (IOException e) {
					Log.w(SystemPanel.LOG_TAG, "Unable to close process output stream.", e);
				}
			}
		}
	}
}
