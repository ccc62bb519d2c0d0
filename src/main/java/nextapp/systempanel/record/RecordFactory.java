/*
 * Builds snapshot records of system activity: a MasterRecord of CPU and network use for each
 * sampling interval, and a map of ProcessRecords keyed by pid. Each snapshot is built against the
 * prior one the caller passes in. Interval start, CPU time and network bytes come from subtracting
 * the previous record's totals. CPU usage also depends on a jiffy baseline held in this instance,
 * and only checkpointed master records move it. Both public builders are synchronized, so the
 * baseline and the package map are read and written by one thread at a time.
 */
package nextapp.systempanel.record;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.data.PackageHome;
import nextapp.systempanel.device.Cpu;
import nextapp.systempanel.device.Network;
import nextapp.systempanel.device.ProcessState;

public class RecordFactory {

    /**
     * Jiffy counters from the last checkpointed master record. They stay zero until the first
     * checkpoint, so createMasterRecord reports zero CPU usage until then.
     */
    private long lastTotalCpuJiffies = 0;
    private long lastNonIdleCpuJiffies = 0;

    /**
     * Installed packages keyed by name, refreshed only when the activity manager cannot list
     * running app processes. Until the first load the map is empty, so no process is classed as
     * VM_PROCESS by name.
     */
    private Map<String,PackageInfo> packageInfoMap = Collections.emptyMap();

    /**
     * Sets cumulative CPU time and end time from the sampled state. Start time and interval CPU
     * time are set only when a previous record exists for the pid: start is the previous end, and
     * CPU time is the difference of the totals, e.g. 1500 now minus 1200 before gives 300.
     */
    public void loadProcessState(ProcessRecord processRecord, ProcessRecord previousProcessRecord, ProcessState processState, long now) {
        int cpuTime = processState.getCpuTime();
        processRecord.setTotalCpuTime(cpuTime);
        processRecord.setEndTime(now);

        if (previousProcessRecord != null) {
            processRecord.setStartTime(previousProcessRecord.getEndTime());
            processRecord.setCpuTime(cpuTime - previousProcessRecord.getTotalCpuTime());
        }
    }

    /**
     * Marks the process as a VM process and replaces the command-line name with the activity
     * manager's process name.
     */
    public void loadRunningAppProcessInfo(ProcessRecord record, ActivityManager.RunningAppProcessInfo runningAppProcessInfo) {
        record.setProcessName(runningAppProcessInfo.processName);
        record.setType(ProcessType.VM_PROCESS);
    }

    /**
     * Lists processes through ProcessState, pairs each with the previous record of the same pid,
     * classes it and fills its times. A pid missing from previous, or a null previous, yields a
     * record without interval values. When running app processes are available, a second pass
     * overwrites name and type for pids found in both sources; app entries whose pid was not
     * sampled are ignored.
     */
    public synchronized Map<Integer,ProcessRecord> createProcessRecords(Context context, Map<Integer,ProcessRecord> previous) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean fullAppDataAvailable = SystemPanel.isActivityManagerProcessRetrievalSupported();
        List<ActivityManager.RunningAppProcessInfo> appProcessList;
        if (fullAppDataAvailable) {
            appProcessList = activityManager.getRunningAppProcesses();
        } else {
            appProcessList = Collections.emptyList();
            // Without activity manager data, the installed package list is the only basis for
            // classing processes, so it is reloaded on each such call.
            packageInfoMap = PackageHome.getInstalledPackages(context, true);
        }

        List<ProcessState> processStateList = ProcessState.all(context, true);

        Map<Integer,ProcessRecord> currentProcessRecords = new HashMap<Integer,ProcessRecord>();

        long now = System.currentTimeMillis();
        for (ProcessState processState: processStateList) {
            int pid = processState.getPid();

            ProcessRecord processRecord = new ProcessRecord();
            processRecord.setPid(pid);

            String processName =  processState.getCommandLine();
            processRecord.setProcessName(processName);

            ProcessRecord previousProcessRecord;
            if (previous == null) {
                previousProcessRecord = null;
            } else {
                previousProcessRecord = previous.get(pid);
            }

            // A command line that exactly matches an installed package name counts as a VM
            // process. When activity manager data is available, every process starts as OS_PROCESS
            // and the second pass upgrades app processes.
            if ((!fullAppDataAvailable) && packageInfoMap.containsKey(processName)) {
                // Heuristic determination of VM process.
                processRecord.setType(ProcessType.VM_PROCESS);
            } else {
                processRecord.setType(ProcessType.OS_PROCESS);
            }

            loadProcessState(processRecord, previousProcessRecord, processState, now);
            currentProcessRecords.put(pid, processRecord);
        }

        if (SystemPanel.isActivityManagerProcessRetrievalSupported()) {
            // Further propagate app details if they are available.
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo: appProcessList) {
                ProcessRecord processRecord = currentProcessRecords.get(runningAppProcessInfo.pid);
                if (processRecord != null) {
                    loadRunningAppProcessInfo(processRecord, runningAppProcessInfo);
                }
            }
        }

        return currentProcessRecords;
    }

    public synchronized MasterRecord createMasterRecord(Context context, MasterRecord previous, boolean checkpoint) {

        long end = System.currentTimeMillis();
        long start;
        if (previous == null) {
            start = end;
        } else {
            start = previous.getEndTime();
        }

        long duration = end - start;

        // Both calls refresh static counters that are read just below, so they must run before the
        // jiffy and byte totals are taken.
        Cpu.calculateUsage(false);
        Network.getNetUsage();

        long currentNonIdleCpuJiffies = Cpu.utilization.combinedMonitor.state.cpuNonIdleJiffies;
        long currentTotalCpuJiffies = Cpu.utilization.combinedMonitor.state.cpuTotalJiffies;

        int cpuUsage;
        long dTotalCpuJiffies = currentTotalCpuJiffies - lastTotalCpuJiffies;
        // Usage needs a baseline from an earlier checkpoint and a positive jiffy delta. Otherwise
        // it is reported as zero, which also avoids dividing by zero.
        if (lastTotalCpuJiffies > 0 && dTotalCpuJiffies > 0) {
            // The jiffy delta is floored at the interval's length in jiffies so a tiny delta over a
            // long interval can't inflate the ratio. A 240000 ms interval floors it at 24000.
            if (dTotalCpuJiffies < duration / Cpu.CPU_MS_PER_USER_HZ) {
                dTotalCpuJiffies = duration / Cpu.CPU_MS_PER_USER_HZ;
            }

            // Usage is in tenths of a percent: 500 non-idle jiffies out of 2000 total gives 1000 *
            // 500 / 2000 = 250.
            cpuUsage = (int) ((1000 * (currentNonIdleCpuJiffies - lastNonIdleCpuJiffies)) / dTotalCpuJiffies);

        } else {
            cpuUsage = 0;
        }

        // Only checkpoint calls move the baseline. An ad hoc record measures against the last
        // checkpoint and does not shorten the next stored interval.
        if (checkpoint) {
            lastNonIdleCpuJiffies = currentNonIdleCpuJiffies;
            lastTotalCpuJiffies = currentTotalCpuJiffies;
        }

        MasterRecord masterRecord = new MasterRecord(start, end);
        masterRecord.setTotalNetworkRx(Network.netReceiveBytes);
        masterRecord.setTotalNetworkTx(Network.netTransmitBytes);
        masterRecord.setCpuUsage(cpuUsage);

        // Per-interval byte counts are differences of cumulative totals, so the first record gets
        // no network deltas here.
        if (previous != null) {
            masterRecord.setNetworkRx((int) (masterRecord.getTotalNetworkRx() - previous.getTotalNetworkRx()));
            masterRecord.setNetworkTx((int) (masterRecord.getTotalNetworkTx() - previous.getTotalNetworkTx()));
        }

        Log.d(SystemPanel.LOG_TAG, "Created master record in: " + (System.currentTimeMillis() - end) + "ms.  Checkpoint=" + checkpoint);

        return masterRecord;
    }
}
