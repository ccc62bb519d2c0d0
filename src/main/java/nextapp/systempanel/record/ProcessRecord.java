/*
 * Mutable holder for one process's CPU usage over a time span in milliseconds. PersistentStore
 * reads and writes it through the process table, converting times to seconds, and ProcessQuery
 * uses it for slots whose CPU time builds up from fractional shares.
 */
package nextapp.systempanel.record;

public class ProcessRecord {
    
    /**
     * Float so that ProcessQuery can add fractional shares of a record's CPU time.
     */
    private float cpuTime;
    private int pid;
    private String processName;
    private long startTime;
    private long endTime;
    private ProcessType type;
    private long totalCpuTime;
    
    public ProcessRecord() {
    }
    
    public float getCpuTime() {
        return cpuTime;
    }
    
    public long getEndTime() {
        return endTime;
    }

    /**
     * Span length, used by ProcessQuery both as the slot length and as the divisor when sharing
     * CPU time.
     */
    public long getInterval() {
        return endTime - startTime;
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
    
    public long getTotalCpuTime() {
        return totalCpuTime;
    }
    
    public ProcessType getType() {
        return type;
    }
    
    public void setCpuTime(float cpuTime) {
        this.cpuTime = cpuTime;
    }
    
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public void setPid(int pid) {
        this.pid = pid;
    }
    
    public void setProcessName(String processName) {
        this.processName = processName;
    }
    
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    
    public void setTotalCpuTime(long totalCpuTime) {
        this.totalCpuTime = totalCpuTime;
    }
    
    public void setType(ProcessType type) {
        this.type = type;
    }
}
