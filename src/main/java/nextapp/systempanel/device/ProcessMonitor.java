package nextapp.systempanel.device;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessMonitor {
    /**
     * A gap of at least 2000 ms keeps the divisor in the usage formula non-zero.
     */
    private static final int MINIMUM_READ_INTERVAL = 2 * 1000;
    
    private static final Map<Integer, Integer> pidToUsage = new HashMap<Integer, Integer>();
    
    private static final Map<Integer, Integer> pidToCpuTime = new HashMap<Integer, Integer>();
    
    /*
     * CPU time hadn't changed for these PIDs on the last read; they are
     * skipped on the next one.
     */
    private static final Set<Integer> idlePids = new HashSet<Integer>();
    
    /**
     * This starts at class load, so the first update also waits out the interval.
     */
    private static long lastReadTime = System.currentTimeMillis();

    /**
     * @see #update(Context, Collection)
     */
    public static synchronized void reset() {
        // lastReadTime is kept, so the next update still waits out the interval. Stored CPU times
        // are otherwise kept for every pid ever read until this call.
        pidToCpuTime.clear();
        pidToUsage.clear();
        idlePids.clear();
    }
    
    /**
     * Returns CPU usage for the specified pid, on a scale where 1000 is the
     * full time of one CPU. If the value returned is zero, then either the CPU
     * usage was benign, or calculations could not be made due to the usage
     * information not being updated often enough.
     */
    public static synchronized int getUsage(int pid) {
        Integer usage = pidToUsage.get(pid); 
        return usage == null ? 0 : usage;
    }
    
    
    /** 
     * Updates the CPU usage information for all running processes.
     * Does nothing if called again within the minimum read interval.
     */
    public static synchronized void update(
    		Context context, 
    		Collection<Integer> pids) {
        long time = System.currentTimeMillis();
        if (time - lastReadTime >= MINIMUM_READ_INTERVAL) {
            int interval = (int) (time - lastReadTime);
            lastReadTime = time;
            
            // A pid that is new, idle, skipped or gone reads as 0 until the next read.
            pidToUsage.clear();
            List<ProcessState> psList = ProcessState.all(context, false);
            for (ProcessState ps : psList) {
            	int pid = ps.getPid();
            	// Removing the pid means it is skipped for one read only. Its CPU time is stored
            	// all the same, so the next read measures one interval, not two.
            	if (idlePids.remove(pid)) {
            		// Unchanged from last read.
            		if (ps.getStatus() == ProcessState.STATUS_OK) {
            			pidToCpuTime.put(pid, ps.getCpuTimeMs());
            		}
            		continue;
            	}
            	// Only STATUS_OK is measured. Any other status leaves the stored CPU time
            	// untouched.
            	if (ps.getStatus() != ProcessState.STATUS_OK) {
            		continue;
            	}
            	int cpuTime = ps.getCpuTimeMs();
                Integer oldCpuTime = pidToCpuTime.get(pid);
                pidToCpuTime.put(pid, cpuTime);
                if (oldCpuTime != null) {
                	// Comparing an Integer with an int unboxes it, so this compares values.
                	if (oldCpuTime == cpuTime) {
                		// CPU time has not changed.
                		idlePids.add(pid);
                		continue;
                	}            	
                    // For example, 1500 to 2500 ms over a 2000 ms interval gives 1000 * 1000 /
                    // 2000 = 500, which is half of one CPU.
                    int usage = ((cpuTime - oldCpuTime) * 1000) / interval;
                    pidToUsage.put(pid, usage);
                }
            }
        }
    }
    
    /**
     * Reads only the given pids, one ProcessState each. It shares the maps and lastReadTime with
     * update(), so a call to either one restarts the interval for both.
     */
    public static synchronized void updateLegacy(
    		Collection<Integer> pids) { 
        long time = System.currentTimeMillis();
        if (time - lastReadTime >= MINIMUM_READ_INTERVAL) {
        	
            int interval = (int) (time - lastReadTime);
            lastReadTime = time;
            
            pidToUsage.clear();
            
            for (Integer pid : pids) {
            	
            	if (idlePids.remove(pid)) {
            		// Unchanged from last read. Its stored CPU time is dropped, so the next read only
            		// stores it again rather than measuring over two intervals.
            		pidToCpuTime.remove(pid);
            		continue;
            	}
            	
            	ProcessState ps = new ProcessState(pid);            	
            	if (ps.getStatus() != ProcessState.STATUS_OK) {
            		continue;
            	}
            	
            	int cpuTime = ps.getCpuTimeMs();
            	
                Integer oldCpuTime = pidToCpuTime.get(pid);
                pidToCpuTime.put(pid, cpuTime);
                if (oldCpuTime != null) {
                	if (oldCpuTime == cpuTime) {
                		// CPU time has not changed.
                		idlePids.add(pid);
                		continue;
                	}
                	
                    int usage = ((cpuTime - oldCpuTime) * 1000) / interval;
                    pidToUsage.put(pid, usage);
                }
            }
        }
    }
}
