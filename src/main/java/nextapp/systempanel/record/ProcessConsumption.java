package nextapp.systempanel.record;

import java.util.Comparator;

/**
 * Per-process totals over a queried range. Its times are milliseconds rebuilt from stored seconds.
 */
public class ProcessConsumption {
    
    public static Comparator<ProcessConsumption> CPU_TIME_COMPARATOR = new Comparator<ProcessConsumption>() {
        
        // Orders by CPU time descending, then by name ascending, with a null name placed after the
        // other one. It returns 0 only for equal CPU time and equal names, and a TreeSet using it
        // keeps just one of such entries.
        public int compare(ProcessConsumption pc1, ProcessConsumption pc2) {
            return pc1.cpuTime == pc2.cpuTime ? 
                 (pc1.processName == null ? (pc2.processName == null ? 0 : 1) : pc2.processName == null? -1 :
                     pc1.processName.compareTo(pc2.processName)) 
                     : pc2.cpuTime - pc1.cpuTime;
        }
    }; 

    private int pid;
    private long startTime;
    private long endTime;
    private int cpuTime;
    private String processName;
    private ProcessType processType;
    
    public ProcessConsumption(int pid, String processName, ProcessType processType, int cpuTime, long startTime, long endTime) {
        super();
        this.pid = pid;
        this.processType = processType;
        this.processName = processName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cpuTime = cpuTime;
    }

    public ProcessType getProcessType() {
        return processType;
    }
    
    public int getCpuTime() {
        return cpuTime;
    }
    
    public long getEndTime() {
        return endTime;
    }
    
    public int getPid() {
        return pid;
    }

    public String getProcessName() {
        return processName;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    @Override
    public String toString() {
        return "ProcessConsumption: " + pid + "/" + processName + "/" + processType + "/" + cpuTime + "/duration=" + (endTime - startTime);
    }
}
