/*
 * Mutable holder for one time span of monitored values: screen usage, CPU usage, battery charge,
 * charging and charge rate, plus network receive and transmit values and their totals. MasterQuery
 * uses instances as its buckets and adds prorated values from stored records to them through the
 * getters and setters.
 */
package nextapp.systempanel.record;

public class MasterRecord {

    private int batteryCharge;
    private float batteryChargeRate;
    private int batteryCharging;
    private int cpuUsage;
    private int networkRx;
    private int networkTx;
    private int screenUsage;

    /**
     * Kept apart from networkRx and networkTx. MasterQuery never reads or changes these totals
     * when it combines records.
     */
    private long totalNetworkRx;
    private long totalNetworkTx;

    /**
     * Times in milliseconds, compared against System.currentTimeMillis in MasterQuery. This class
     * does not check that startTime comes before endTime.
     */
    private long startTime;
    private long endTime;

    public MasterRecord(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getBatteryCharge() {
        return batteryCharge;
    }

    public float getBatteryChargeRate() {
        return batteryChargeRate;
    }

    public int getBatteryCharging() {
        return batteryCharging;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * MasterQuery divides an intersection by this length to get the overlap ratio of a bucket.
     */
    public long getInterval() {
        return endTime - startTime;
    }

    public int getScreenUsage() {
        return this.screenUsage;
    }

    public int getCpuUsage() {
        return this.cpuUsage;
    }

    public int getNetworkRx() {
        return networkRx;
    }

    public int getNetworkTx() {
        return networkTx;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getTotalNetworkRx() {
        return totalNetworkRx;
    }

    public long getTotalNetworkTx() {
        return totalNetworkTx;
    }

    /**
     * Setters store their values unchanged, with no range checks. MasterQuery's prorating relies
     * on the getters returning the running sums it wrote.
     */
    public void setBatteryCharge(int batteryCharge) {
        this.batteryCharge = batteryCharge;
    }

    public void setBatteryCharging(int batteryCharging) {
        this.batteryCharging = batteryCharging;
    }

    public void setBatteryChargeRate(float batteryChargeRate) {
        this.batteryChargeRate = batteryChargeRate;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setScreenUsage(int screenUsage) {
        this.screenUsage = screenUsage;
    }

    public void setCpuUsage(int cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public void setNetworkRx(int networkRx) {
        this.networkRx = networkRx;
    }

    public void setNetworkTx(int networkTx) {
        this.networkTx = networkTx;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTotalNetworkRx(long totalNetworkRx) {
        this.totalNetworkRx = totalNetworkRx;
    }

    public void setTotalNetworkTx(long totalNetworkTx) {
        this.totalNetworkTx = totalNetworkTx;
    }
}
