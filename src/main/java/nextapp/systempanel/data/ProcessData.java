/*
 * Holds a display snapshot of one process: names, label, icon, pid, importance, process class, and
 * task and service counters. Instances come only from the static factories, one per data source:
 * ActivityManager process info merged with optional task and service info, a process-table
 * ProcessState with package info, a bare Linux command, or a package name. Fields keep sentinel
 * defaults (pid -1, counts -1, exists false, class UNKNOWN) when a source lacks them. compareTo
 * orders lists by class, then by name, and getStatusText turns importance into a label through the
 * STATUS table. The icon is transient, so it is lost on serialization.
 */
package nextapp.systempanel.data;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.systempanel.R;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.ProcessState;

public class ProcessData implements Comparable, Serializable {

	/**
	 * Read by reflection, and only when the SDK level is 9 or higher. It stays -1 if the field is
	 * missing or unreadable, which also keeps it out of STATUS.
	 */
	public static final int SDK_9_IMPORTANCE_PERCEPTIBLE;
	
	static {
		int importance = -1;
		if (SystemPanel.ANDROID_SDK >= 9) {
			try {
				Field field = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("IMPORTANCE_PERCEPTIBLE");
				importance = field.getInt(null);
			} catch (SecurityException e1) {
			} catch (NoSuchFieldException e1) {
			} catch (IllegalArgumentException e1) {
			} catch (IllegalAccessException e1) {
			}
		}
		SDK_9_IMPORTANCE_PERCEPTIBLE = importance;
	}
	
    /**
     * Declaration order matters because compareTo sorts by ordinal, so ACTIVE sorts first and
     * UNKNOWN last. Only the three app classes are marked excludable.
     */
    public enum ProcessClass {
    	ACTIVE(R.string.process_class_active, true),
    	SERVICE_ONLY(R.string.process_class_service_only, true),
    	INACTIVE(R.string.process_class_inactive, true),
    	SYSTEM(R.string.process_class_system, false),
    	LINUX(R.string.process_class_linux, false),
        UNKNOWN(R.string.process_class_unknown, false);

    	private boolean excludable;
        private int descriptionResId;
        
        ProcessClass(int descriptionResId, boolean excludable) {
        	this.descriptionResId = descriptionResId;
        	this.excludable = excludable;
        }
        
        public int getDescription() {
        	return descriptionResId;
        }
        
        public boolean isExcludable() {
        	return excludable;
        }
    }
    
	/**
	 * Names forced to SYSTEM by forRunningAppProcessInfo even when their package is installed.
	 */
	private static Set<String> SPECIAL_INTERNAL_PROCESSES;
	static {
		Set<String> sp = new HashSet<String>();
		sp.add("com.htc.launcher");
		sp.add("com.android.phone");
		sp.add("com.motorola.blur.service.blur");
		sp.add("com.motorola.blur.home");
		sp.add("com.motorola.blur.providers.contacts");
		sp.add("com.motorola.batterymanager");
		sp.add("android.tts");
		sp.add("com.motorola.usb");
		sp.add("com.sec.android.app.twlauncher");
		SPECIAL_INTERNAL_PROCESSES = Collections.unmodifiableSet(sp);
	}
	
	/**
	 * Maps importance values to status string resources; getStatusText treats a missing key as
	 * having no label.
	 */
	private static final Map<Integer, Integer> STATUS;
	
	static {
		Map<Integer, Integer> s = new HashMap<Integer, Integer>();
		s.put(ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND, R.string.status_background);
		s.put(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, R.string.status_foreground);
		s.put(ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY, R.string.status_inactive);
		s.put(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE, R.string.status_service); 
		s.put(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE, R.string.status_visible); 
		if (SDK_9_IMPORTANCE_PERCEPTIBLE != -1) {
			s.put(SDK_9_IMPORTANCE_PERCEPTIBLE, R.string.status_perceptible);
		}
		STATUS = Collections.unmodifiableMap(s);
	}
	
    /**
     * The class is settled in priority order. A failed package lookup gives SYSTEM, and so do the
     * special names and the launcher and input-method prefixes. Otherwise a task gives ACTIVE,
     * then a service gives SERVICE_ONLY, else INACTIVE. Importance is only recorded when the
     * lookup succeeds, so it stays 0 otherwise. For example, an installed "com.android.phone" with
     * a running task becomes SYSTEM, yet its task counts are still stored.
     */
    public static ProcessData forRunningAppProcessInfo(Context context,  
    		ActivityManager.RunningAppProcessInfo process, 
    		ActivityManager.RunningTaskInfo taskInfo, 
    		ActivityManager.RunningServiceInfo serviceInfo) {
    	PackageManager packageManager = context.getPackageManager();
    	ProcessData processData = new ProcessData();
    	
    	processData.pid = process.pid;
    	processData.exists = true;
    	processData.processName = process.processName;
    	
    	try {
    		PackageInfo packageInfo = packageManager.getPackageInfo(process.processName, 0);
    		processData.displayName = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
    		processData.icon = packageInfo.applicationInfo.loadIcon(packageManager);
    		processData.importance = process.importance;
    	} catch (PackageManager.NameNotFoundException e1) {
			processData.displayName = process.processName;
			processData.processClass = ProcessClass.SYSTEM;
    	}
	
    	if (processData.processClass == ProcessClass.UNKNOWN) {
			// String.valueOf turns a null name into "null", so the lookups below cannot throw.
			String pn = String.valueOf(processData.processName);
			if (SPECIAL_INTERNAL_PROCESSES.contains(pn)) {
				processData.processClass = ProcessClass.SYSTEM;
			} else if (pn.startsWith("com.android.launcher")) { 
				processData.processClass = ProcessClass.SYSTEM;
			} else if (pn.startsWith("com.android.inputmethod")) {
				processData.processClass = ProcessClass.SYSTEM;
			}
    		
		}
				
		if (taskInfo != null) {
			processData.runningTask = true;
			processData.totalActivityCount = taskInfo.numActivities;
			processData.runningActivityCount = taskInfo.numRunning;
			if (processData.processClass == ProcessClass.UNKNOWN) {
				processData.processClass = ProcessClass.ACTIVE;
			}
		}
		
		if (serviceInfo != null) {
			processData.service = true;
			processData.serviceLastActivityTime = serviceInfo.lastActivityTime;
			processData.serviceStartTime = serviceInfo.activeSince;
			processData.serviceForeground = serviceInfo.foreground;
			processData.serviceCrashCount = serviceInfo.crashCount;
			processData.serviceClientCount = serviceInfo.clientCount;

			if (processData.processClass == ProcessClass.UNKNOWN) {
				processData.processClass = ProcessClass.SERVICE_ONLY;
			}
		}
		
		if (processData.processClass == ProcessClass.UNKNOWN) {
			 processData.processClass = ProcessClass.INACTIVE;
		}

		return processData;
    }
    
    /**
     * The class is LINUX without package info and ACTIVE with it, and a service overrides either
     * to SERVICE_ONLY. Importance stays 0, which is not a STATUS key, so getStatusText yields null
     * unless debug is set.
     */
    public static ProcessData forProcessState(Context context, 
    		ProcessState processState, 
    		ActivityManager.RunningServiceInfo serviceInfo, 
    		PackageInfo packageInfo) {
    	ProcessData processData = new ProcessData();

		processData.processName = processState.getCommandLine();
		processData.displayName = processData.processName;
		
		processData.processClass = packageInfo == null ? ProcessClass.LINUX : ProcessClass.ACTIVE;
    	
    	if (processState != null) {
    		processData.pid = processState.getPid();
    		processData.exists = true;
    	}
    	    	
    	if (packageInfo != null) {
    		PackageManager packageManager = context.getPackageManager();
    		CharSequence displayName = packageInfo.applicationInfo.loadLabel(packageManager);
     		if (displayName != null) {
    			processData.displayName = String.valueOf(displayName);
    		}
     		processData.icon = packageInfo.applicationInfo.loadIcon(packageManager);
    	}

		if (serviceInfo != null) {
			processData.service = true;
			processData.serviceLastActivityTime = serviceInfo.lastActivityTime;
			processData.serviceStartTime = serviceInfo.activeSince;
			processData.serviceForeground = serviceInfo.foreground;
			processData.serviceCrashCount = serviceInfo.crashCount;
			processData.serviceClientCount = serviceInfo.clientCount;
			processData.processClass = ProcessClass.SERVICE_ONLY;
		}
    	
		return processData;
    }
    
    /**
     * pid stays -1 and exists stays false when no process with that command is found.
     */
    public static ProcessData forLinuxSystemProcess(Context context, String command) {
      	ProcessData info = new ProcessData();
      	info.displayName = command;
      	info.processName = command;
      	info.processClass = ProcessClass.LINUX;
      	
      	ProcessState processState = ProcessState.forCommand(context, command);
      	if (processState != null) {
      		info.pid = processState.getPid();
      		info.exists = true;
      	}
      	
      	return info;
      }
    
    /**
     * Prefers a running process with exactly that name. Otherwise it builds a record from the
     * process table and the package label. That record keeps class UNKNOWN and importance 0, and
     * falls back to the package name as its label when the package is not installed.
     */
    public static ProcessData forPackageName(Context context, String packageName) {
    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
    	for (ActivityManager.RunningAppProcessInfo process : processList) {
    		if (packageName.equals(process.processName)) {
    			return ProcessData.forRunningAppProcessInfo(context, process, null, null);
    		}
    	}
    	
    	ProcessData processData = new ProcessData();
    	processData.processName = packageName;
    	ProcessState processState = ProcessState.forCommand(context, packageName);
    	if (processState != null) {
    		processData.pid = processState.getPid();
    		processData.exists = true;
    	}

    	PackageManager packageManager = context.getPackageManager();
    	try {
    		PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
			processData.displayName = String.valueOf(pi.applicationInfo.loadLabel(packageManager));
		} catch (PackageManager.NameNotFoundException e) {
			processData.displayName = packageName;
		}
    	
    	return processData;
    }
    
    /**
     * When false, getStatusText reports the process as ended whatever its importance.
     */
    private boolean exists = false;
    /**
     * Transient, so it is null after deserialization; the static getIcon supplies a fallback for a
     * null icon.
     */
    private transient Drawable icon;
    private String displayName;
    private long serviceLastActivityTime;
	private long serviceStartTime;
	public boolean isService() {
		return service;
	}

	public boolean isServiceForeground() {
		return serviceForeground;
	}

	private ProcessClass processClass = ProcessClass.UNKNOWN;

	/**
	 * -1 means no known pid. importance is left at 0 by every factory except
	 * forRunningAppProcessInfo with an installed package.
	 */
	private int pid = -1, importance;
    
    private String processName;
    
    /**
     * Both activity counts stay -1 unless task info was supplied.
     */
    private int runningActivityCount = -1;
    private int serviceClientCount;
	private int serviceCrashCount;
    
    private boolean runningTask = false, service = false, serviceForeground = false;
    private int totalActivityCount = -1;
    
    public boolean exists() {
    	return exists;
    }
    
    /**
     * Classes are compared only when process retrieval is supported; otherwise ordering is by
     * display name ignoring case, with ties broken by process name, case-sensitive. For example,
     * ACTIVE (ordinal 0) against SYSTEM (ordinal 3) returns -3, so active processes list first. A
     * non-ProcessData argument gives -1.
     */
    public int compareTo(Object o) {
    	if (!(o instanceof ProcessData)) {
    		return -1;
    	}
    	ProcessData that = (ProcessData) o;
    	if (SystemPanel.isActivityManagerProcessRetrievalSupported() && getProcessClass() != that.getProcessClass()) {
    		return getProcessClass().ordinal() - that.getProcessClass().ordinal();
    	} else {
	    	int cmp = String.valueOf(displayName).compareToIgnoreCase(String.valueOf(that.displayName));
	    	if (cmp == 0) {
	    		cmp = String.valueOf(processName).compareTo(String.valueOf(that.processName));
	    	}
	    	return cmp;
    	}
    }
    
    public CharSequence getDisplayName() {
    	return displayName;
    }
    
    public Drawable getIcon() {
    	return icon;
    }
    
    public int getImportance() {
		return importance;
	}
    
    public int getPid() {
    	return pid;
    }
    
    public String getProcessName() {
		return processName.toString();
	}
    
    public int getRunningActivityCount() {
		return runningActivityCount;
	}
    
    public int getServiceClientCount() {
		return serviceClientCount;
	}
    
	public int getServiceCrashCount() {
		return serviceCrashCount;
	}
	
	public long getServiceStartTime() {
		return serviceStartTime;
	}
	
	public long getServiceLastActivityTime() {
		return serviceLastActivityTime;
	}
    
    /**
     * Example: an existing process with background importance and debug on gives "<background
     * label> [400]". With unmapped importance 0 it gives "[0]" in debug mode and null otherwise. A
     * process that no longer exists always gets the ended label.
     */
    public String getStatusText(Resources r, boolean debug) {
    	Integer resId;
    	
    	if (exists) {
    		resId = STATUS.get(importance);
    		if (resId == null) {
    			resId = 0;
    		}
    	} else {
    		resId = R.string.status_ended;
    	}
    	
    	if (resId == 0 && (!debug)) {
    		return null;
    	}
    	
    	StringBuilder out = new StringBuilder();
    	if (resId != 0) {
    		out.append(r.getString(resId));
    	}
    	if (debug) {
    		if (resId != 0) {
    			out.append(" ");
    		}
    		out.append("[");
    		out.append(importance);
    		out.append("]");
    	}

    	return out.toString();
    }
    
    public int getTotalActivityCount() {
		return totalActivityCount;
	}
    
    public ProcessClass getProcessClass() {
		return processClass;
	}
    
    public boolean isRunningTask() {
    	return runningTask;
    }
    
    private ProcessData() {
    }
    
    /**
     * Returns baseIcon when it is non-null. Otherwise names starting with "(" get the system icon,
     * and names starting with "android." or "com.android.", or exactly "system", get the internal
     * icon. Everything else, including a null name, gets the default icon.
     */
    public static Drawable getIcon(String processName, Resources res, Drawable baseIcon) {
        if (baseIcon == null) {
    		if (processName != null && processName.startsWith("(")) {
    			return res.getDrawable(R.drawable.icon_app_system);
    		}
    		if (processName != null && (
    				processName.startsWith("android.") || 
    				processName.startsWith("com.android.") ||
    				processName.equals("system"))) {
    			return res.getDrawable(R.drawable.icon_app_internal);
    		}
    		return res.getDrawable(R.drawable.icon_app_default);
        } 
        return baseIcon;
    }    
}
