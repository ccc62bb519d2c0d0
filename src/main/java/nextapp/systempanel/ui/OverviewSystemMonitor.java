/*
 * Builds a compact dashboard of meters: pie indicators for CPU, memory and user storage, plus line
 * meters for CPU clock and network receive/transmit rates. The constructor lays these out once,
 * adapting sizes and margins to orientation, and keeps references to each meter. Callers drive
 * refreshes through updateSlowMeters() and updateMeters(); both post work to a Handler bound to
 * the constructing thread, so meter changes run there regardless of the calling thread.
 * updateMeters() drops calls while an earlier update is still pending, whereas updateSlowMeters()
 * posts every time.
 */
package nextapp.systempanel.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.StatFs;
import android.util.TypedValue;
import android.widget.LinearLayout;

import nextapp.af.storage.Storage;
import nextapp.af.storage.StorageBase;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.systempanel.R;
import nextapp.systempanel.device.Cpu;
import nextapp.systempanel.device.Memory;
import nextapp.systempanel.device.Network;
import nextapp.systempanel.meter.BandwidthMeter;
import nextapp.systempanel.meter.LabeledLineMeter;
import nextapp.systempanel.meter.PieIndicator;

/**
 * A collection of meters showing CPU, memory, storage, clock frequency and network usage.
 */
public class OverviewSystemMonitor extends LinearLayout {
    
    private ActivityManager activityManager;
    private Storage storage;
    
    /**
     * Set when a fast update is posted and cleared at the end of that update, so repeated
     * updateMeters() calls collapse into one pending runnable. Volatile because it is written on
     * the caller's thread and on the handler's thread.
     */
    private volatile boolean meterUpdateQueued;
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper; also
     * used as the lock for both update methods.
     */
    private Handler uiHandler;
    
    private BandwidthMeter rxRate;
    private BandwidthMeter txRate;
    private LabeledLineMeter cpuFreq;
    private PieIndicator memoryIndicator;
    private PieIndicator cpuIndicator;
    private PieIndicator storageIndicator;

    public OverviewSystemMonitor(Context context) {
        super(context);
        
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Storage is refreshed before it is read so the list of user volumes used for colors below
        // is current.
        Storage.refresh();
        storage = Storage.get();
        uiHandler = new Handler();

        Resources res = getResources();
        boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        int p6 = LayoutUtil.spToPx(context, 6);
        int p10 = LayoutUtil.spToPx(context, 10);
        
        // Landscape stacks the pie group above the line meters; portrait places them side by side.
        this.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);

        LinearLayout meterContainer = new LinearLayout(context);
        meterContainer.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(meterContainer);
        
        // CPU indicator.
        
        cpuIndicator = new PieIndicator(context);
        cpuIndicator.setLabelColor(res.getColor(R.color.meter_cpu_text));
        cpuIndicator.setLabelText(res.getString(R.string.cpu));
        cpuIndicator.setPieColors(new int[]{res.getColor(R.color.meter_cpu_user), res.getColor(R.color.meter_cpu_idle)});
        LinearLayout.LayoutParams cpuIndicatorLayoutParams = LayoutUtil.linear(false, false);
        cpuIndicatorLayoutParams.rightMargin = p6;
        cpuIndicator.setLayoutParams(cpuIndicatorLayoutParams);
        meterContainer.addView(cpuIndicator);
        
        // Memory Indicator.
        memoryIndicator = new PieIndicator(context);
        memoryIndicator.setLabelColor(res.getColor(R.color.meter_memory_text));
        memoryIndicator.setLabelText(res.getString(R.string.memory));
        memoryIndicator.setPieColors(new int[]{res.getColor(R.color.meter_memory_used), res.getColor(R.color.meter_memory_free)});
        LinearLayout.LayoutParams memoryIndicatorLayoutParams = LayoutUtil.linear(false, false);
        memoryIndicatorLayoutParams.rightMargin = p6;
        memoryIndicator.setLayoutParams(memoryIndicatorLayoutParams);
        meterContainer.addView(memoryIndicator);

        // Storage indicator
        storageIndicator = new PieIndicator(context);
        storageIndicator.setLabelColor(res.getColor(R.color.meter_storage_text));
        storageIndicator.setLabelText(res.getString(R.string.storage));
        StorageBase[] userStorage = storage.getUserFileStorage();
        // Colors are split into two halves: the first half holds each volume's "used" color and
        // the second half its "free" color, in the same volume order. For two volumes, indices 0
        // and 1 are used colors and 2 and 3 free colors, matching the value layout built in
        // updateSlowMeters().
        int[] storagePieColors = new int[userStorage.length * 2];
        for (int i = 0; i < userStorage.length; i++) {
            storagePieColors[i] = res.getColor(userStorage[i].getType() == StorageBase.Type.USER_INTERNAL ? R.color.meter_storage_internal_used : R.color.meter_storage_external_used);
            storagePieColors[i + userStorage.length] = res.getColor(userStorage[i].getType() == StorageBase.Type.USER_INTERNAL ? R.color.meter_storage_internal_free : R.color.meter_storage_external_free);
        }
        storageIndicator.setPieColors(storagePieColors);
        LinearLayout.LayoutParams storageIndicatorLayoutParams = LayoutUtil.linear(false, false);
        // In landscape the storage pie is the last item in its row, so it gets no right margin.
        if (!landscape) {
            storageIndicatorLayoutParams.rightMargin = p6;
        }
        storageIndicator.setLayoutParams(storageIndicatorLayoutParams);
        meterContainer.addView(storageIndicator);
        
        LinearLayout netContainer = new LinearLayout(context);
        netContainer.setLayoutParams(LayoutUtil.linear(true, true));
        netContainer.setOrientation(LinearLayout.VERTICAL);
        this.addView(netContainer);
        
        // The clock meter is created only when a current frequency can be read; cpuFreq stays null
        // otherwise, which later code checks for.
        if (Cpu.clockFrequency.isCurrentAvailable()) {
            cpuFreq = new LabeledLineMeter(context, false);
            // The maximum is divided by 1000, the same scaling applied to the value in
            // updateMeters(), so the two are on one scale labelled MHz.
            cpuFreq.setMaxValue(Cpu.clockFrequency.getMaximum() / 1000);
            cpuFreq.setMeterHeight(TypedValue.COMPLEX_UNIT_SP, landscape ? 20 : 10);
            cpuFreq.setLabelText(res.getString(R.string.overviewsystemmonitor_cpu_clock));
            cpuFreq.setUnitText(" MHz");
            cpuFreq.setLayoutParams(LayoutUtil.linear(true, true, 1));
            cpuFreq.setTextColor(Color.WHITE);
            cpuFreq.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            netContainer.addView(cpuFreq);
        }

        rxRate = new BandwidthMeter(context, false);
        // Landscape always uses 20sp; in portrait the network meters shrink to 10sp only when the
        // clock meter also occupies the column.
        rxRate.setMeterHeight(TypedValue.COMPLEX_UNIT_SP, landscape ? 20 : cpuFreq == null ? 20 : 10);
        rxRate.setLabelText(res.getString(R.string.overviewsystemmonitor_net_receive));
        LinearLayout.LayoutParams rxRateLayoutParams = LayoutUtil.linear(true, false);
        rxRateLayoutParams.bottomMargin = p10 / 5;
        rxRate.setLayoutParams(rxRateLayoutParams);
        rxRate.setTextColor(Color.WHITE);
        rxRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        rxRate.setUnitText(" Mbps");
        netContainer.addView(rxRate);

        txRate = new BandwidthMeter(context, true);
        txRate.setMeterHeight(TypedValue.COMPLEX_UNIT_SP, landscape ? 20 : cpuFreq == null ? 20 : 10);
        txRate.setLabelText(res.getString(R.string.overviewsystemmonitor_net_transmit));
        txRate.setLayoutParams(LayoutUtil.linear(true, false));
        txRate.setTextColor(Color.WHITE);
        txRate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        txRate.setUnitText(" Mbps");
        netContainer.addView(txRate);
    }
    
    /**
     * Update meters which change slowly (free memory, free storage).
     */
    public void updateSlowMeters() {
        // Posts unconditionally, so each call queues its own refresh even if an earlier one has
        // not run yet.
        synchronized (uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getResources();

                    // Memory Indicator
                    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(mi);
                    // Memory.totalMemory is the denominator. For example, 512 MB available out of
                    // 2048 MB gives 25% free, so the pie values are {75, 25} and the label shows
                    // 512 followed by the free suffix.
                    float memoryFreePercent = ((float) mi.availMem) * 100f / Memory.totalMemory;
                    float[] memoryIndicatorValues = new float[]{100f - memoryFreePercent, memoryFreePercent};
                    float memoryFreeMb = (float) mi.availMem / (1024 * 1024);
                    memoryIndicator.update(memoryIndicatorValues, StringUtil.formatDecimal0(memoryFreeMb) + res.getString(R.string.memory_free_suffix));
                    
                    // Storage indicator
                    StorageBase[] userStorage = storage.getUserFileStorage();
                    float[] storageIndicatorValues = new float[userStorage.length * 2];
                    long totalStorageFree = 0;
                    long totalStorageUsed = 0;
                    // Values follow the same layout as the colors: used bytes for volume i at
                    // index i, free bytes at i plus the volume count. For each volume, total minus
                    // available blocks times block size gives used.
                    for (int i = 0; i < userStorage.length; i++) {
                        // A volume whose path StatFs rejects keeps 0 for both used and free and
                        // adds nothing to the totals.
                        try {
                            StatFs sfs = new StatFs(userStorage[i].getPath());
                            long blockSize = sfs.getBlockSize();
                            long blockCount = sfs.getBlockCount();
                            long totalSize = blockSize * blockCount;
                            long free = blockSize * sfs.getAvailableBlocks();
                            long used = totalSize - free;
                            storageIndicatorValues[i] = used;
                            storageIndicatorValues[i + userStorage.length] = free;
                            totalStorageFree += free;
                            totalStorageUsed += used;
                        } catch (IllegalArgumentException iae) {
                            // Ignore.
                        }
                    }
                    // Stays 0 when no volume reported any space, which also avoids dividing by
                    // zero. Otherwise it is free over used plus free across all volumes, e.g. 30
                    // GB free of 120 GB total gives 25.
                    float storageFreePercent = 0;
                    if (totalStorageUsed + totalStorageFree > 0) {
                        storageFreePercent = (float) totalStorageFree * 100 / (totalStorageUsed + totalStorageFree);
                    }
                    storageIndicator.update(storageIndicatorValues, StringUtil.formatDecimal0(storageFreePercent) + res.getString(
                            R.string.sdcard_free_suffix));
                }
            });
        }
    }
    
    /**
     * Update meters which change quickly (network throughput, CPU utilization, CPU clock frequency).
     */
    public void updateMeters() {
        synchronized (uiHandler) {
            // Skipping here means at most one fast update is ever queued; the dropped call's data
            // is not lost because the queued runnable reads the shared values when it runs.
            if (meterUpdateQueued) {
                // Previous meter update has not run yet.
                return;
            }
            // Gather local copies of volatile data.
            final int cpuClock = Cpu.clockFrequency.getAverage();
            
            // Set under the same lock as the check above, so two callers cannot both queue a
            // runnable.
            meterUpdateQueued = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // CPU indicator.
                    float cpuPercentUtilization = Math.max(0, Math.min(100, Cpu.utilization.combinedMonitor.cpuTotalUsage / 10f));
                    float[] cpuValues = new float[]{cpuPercentUtilization, 100f - cpuPercentUtilization};
                    cpuIndicator.update(cpuValues, StringUtil.formatDecimal1(cpuPercentUtilization) + "%");
                    
                    // Network utilization meters.
                    rxRate.setBandwidth(Network.netReceiveRate);
                    txRate.setBandwidth(Network.netTransmitRate);
                    
                    // CPU clock frequency.
                    if (cpuFreq != null) {
                        // Integer division to match the meter's maximum, e.g. 1234567 becomes
                        // 1234.
                        cpuFreq.setValue(cpuClock / 1000);
                    }

                    // Cleared last, after all meters are set, so a new update can be queued only
                    // once this one has finished.
                    meterUpdateQueued = false;
                }
            });
        }
    }
}
