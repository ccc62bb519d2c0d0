/*
 * A scrolling panel of live device gauges: per-core CPU usage pies, a clock-frequency bar, a
 * combined CPU history plot, network receive and transmit plots with rate meters, memory, one pie
 * per user storage volume, battery level, voltage and temperature, and temperature sensors. The
 * constructor builds the whole view tree once and takes initial readings, but starts no sampling.
 * activate() registers a battery broadcast receiver and sensor listeners that write into fields,
 * and starts two background threads: one samples CPU and network every 2 seconds, the other
 * rereads CPU temperature every 5 seconds. passivate() tears all of this down. The threads never
 * touch views; they post Runnables to a Handler, and a queued flag for each thread allows only one
 * pending post of each kind.
 */
package nextapp.systempanel.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.af.storage.Storage;
import nextapp.af.storage.StorageBase;
import nextapp.af.util.InfoTable;
import nextapp.af.util.LayoutUtil;
import nextapp.af.util.StringUtil;
import nextapp.af.util.Typefaces;
import nextapp.systempanel.R;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;
import nextapp.systempanel.device.Cpu;
import nextapp.systempanel.device.CpuUtilization;
import nextapp.systempanel.device.Memory;
import nextapp.systempanel.device.Network;
import nextapp.systempanel.device.Power;
import nextapp.systempanel.meter.BandwidthMeter;
import nextapp.systempanel.meter.ColumnPlot;
import nextapp.systempanel.meter.HLineMeter;
import nextapp.systempanel.meter.PieMultiIndicator;
import nextapp.systempanel.meter.TempMeter;

/**
 * activate and passivate, the MetricsControl methods, are the only entry points that start and
 * stop sampling.
 */
public class LiveMetrics extends LinearLayout implements MetricsActivity.MetricsControl {

    /**
     * Charge as a whole percentage, computed by batteryReceiver and shown by the slow UI update;
     * it stays 0 until the first battery broadcast arrives.
     */
    private int batteryCharge;
    private boolean batteryCharging;
    /**
     * Registered for ACTION_BATTERY_CHANGED in startMonitor. Because that broadcast is sticky,
     * registering delivers the current battery state at once. Each broadcast overwrites the
     * charge, charging state, temperature and voltage fields that updateSlowMeters reads later.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            int scale = b.getInt("scale");
            int level = Power.getBatteryCharge(b.getInt("level"));
            // Any non-zero plugged value counts as charging, whatever the power source.
            batteryCharging = b.getInt("plugged") != 0;
            // The temperature extra is in tenths of a degree Celsius, so 312 becomes 31.2.
            batteryTemp = b.getInt("temperature") / 10f;
            batteryVoltage = b.getInt("voltage");
            // A missing or zero scale would otherwise divide by zero, so the charge is reported as
            // 0 instead.
            if (scale == 0) {
                batteryCharge = 0;
            } else {
                // Multiplying before dividing keeps integer precision: level 1 with scale 3 gives
                // 100/3 = 33, whereas 1/3*100 would give 0. Level 180 with scale 200 gives 90.
                batteryCharge = (100 * level) / scale;
            }
        }
    };
    
    /**
     * Both intervals are in milliseconds and are passed to Thread.sleep by the two monitor loops.
     */
    private static final int METER_MONITOR_INTERVAL = 2000;
    private static final int SLOW_METER_MONITOR_INTERVAL = 5000;

    private ActivityManager activityManager;
    private BandwidthMeter rxRate;
    private ColumnPlot rxPlot;
    /**
     * legendColorsOnline, legendColorsOffline and legendText are parallel arrays ordered system,
     * user, nice, idle, the same order as the values passed to each CPU pie.
     */
    private int[] legendColorsOnline;
    private int[] legendColorsOffline;
    private String[] legendText;
    private Handler handler;
    private StorageMeter[] userStorageMeters;
    /**
     * unregisterReceiver throws if the receiver is not registered, so this flag lets stopMonitor
     * run safely before any start or twice in a row.
     */
    private boolean receiversRegistered = false;
    private SensorManager sensorManager;
    /**
     * Read once at construction and used as a divisor for the frequency bar; updateMeters skips
     * the bar when it is not positive.
     */
    private int maxCpuFreq = Cpu.clockFrequency.getMaximum();

    private ColumnPlot txPlot;
    private BandwidthMeter txRate;
    private ColumnPlot cpuPlot;
    private PieMultiIndicator[] cpuMeters;
    private HLineMeter cpuFreqMeter;
    private TextView cpuFreqText;
    private PieMultiIndicator memoryMeter;
    private TextView memoryText;
    /**
     * Set by a worker thread while holding the handler lock and cleared by the posted Runnable on
     * the handler's thread; volatile makes the clear visible to the worker.
     */
    private volatile boolean meterUpdateQueued;
    private volatile boolean slowMeterUpdateQueued;
    private Monitor monitor;
    private SlowMonitor slowMonitor;
    
    private HLineMeter batteryMeter;
    private TextView batteryPercentView;
    private TextView batteryVoltageView;
    private TempMeter batteryTempMeter;
    
    private TempMeter cpuTempMeter;
    /**
     * The raw reading is divided by 10 before it is shown on cpuTempMeter.
     */
    private int cpuTemp;
    private boolean cpuTempAvailable;

    /**
     * Keyed by sensor name. Two sensors with the same name share one entry, so only the meter put
     * last receives values.
     */
    private Map<CharSequence, TempMeter> tempMeters;
    private List<Sensor> tempSensors;
    /**
     * Filled by tempListener with the latest reading of each sensor and read by updateSlowMeters.
     */
    private Map<CharSequence, Float> tempSensorValues;
    private float batteryTemp;
    private int batteryVoltage;
    
    /**
     * Builds the sections in display order: CPU, network, memory, each storage volume, battery,
     * temperatures. The monitors are not started here; the first live values appear only after
     * activate().
     */
    public LiveMetrics(Context context) {
        super(context);
        Resources res = getResources();
        // The index order system, user, nice, idle must match the fvalues array built in
        // updateMeters.
        legendColorsOnline = new int[] {
                res.getColor(R.color.meter_cpu_system),res.getColor(R.color.meter_cpu_user),
                res.getColor(R.color.meter_cpu_nice), res.getColor(R.color.meter_cpu_idle)
        };
        legendColorsOffline = new int[] {
                res.getColor(R.color.meter_cpu_offline),res.getColor(R.color.meter_cpu_offline),
                res.getColor(R.color.meter_cpu_offline), res.getColor(R.color.meter_cpu_offline)
        };
        legendText = new String[]{
                res.getString(R.string.metrics_system),res.getString(R.string.metrics_user),
                res.getString(R.string.metrics_nice), res.getString(R.string.metrics_idle)
        };

        // Get initial battery temperature.
        Float batteryTempInitial = Power.getBatteryTemp();
        // A null result means no reading, so batteryTemp stays 0 until the first battery
        // broadcast.
        if (batteryTempInitial != null) {
            batteryTemp = batteryTempInitial;
        }
        
        Settings settings = new Settings(context);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        cpuTemp = Cpu.getTemperature();
        // Cpu.getTemperature() returns NO_TEMPERATURE_DATA when it has no reading. In that case no
        // CPU temperature meter is created and the slow monitor never polls.
        cpuTempAvailable = cpuTemp != Cpu.NO_TEMPERATURE_DATA;
        tempSensorValues = new HashMap<CharSequence, Float>();
        // The list may be empty, in which case no sensor meters are created and registration loops
        // do nothing.
        tempSensors = sensorManager.getSensorList(Sensor.TYPE_TEMPERATURE);
        // A Handler created with no arguments binds to the constructing thread's Looper, so every
        // posted view update runs on that thread.
        handler = new Handler();

        int smallMargin = LayoutUtil.spToPx(context, 10);
        LayoutParams layoutParams = LayoutUtil.linear(true, true);
        ScrollView scrollContainer = new ScrollView(context);
        scrollContainer.setLayoutParams(layoutParams);
        InfoTable infoTable = UIUtil.newLayoutInfoTable(context);
        scrollContainer.addView(infoTable);
        
        infoTable.addHeader(res.getString(R.string.metrics_header_cpu));
        LinearLayout cpuLayout = new LinearLayout(context);
        cpuLayout.setOrientation(LinearLayout.VERTICAL);
        infoTable.addItem(cpuLayout);

        // One pie per present core. updateMeters reads coreMonitor with the same index, so
        // coreMonitor must hold at least cpuPresentCount entries.
        cpuMeters = new PieMultiIndicator[Cpu.cpuPresentCount];
        for (int i = 0; i < cpuMeters.length; i++) {
            LinearLayout cpuMeterContainer = new LinearLayout(context);
            layoutParams = LayoutUtil.linear(true, false);
            // The top margin goes only between meters, not above the first one.
            if (i > 0) {
                layoutParams.topMargin = smallMargin;
            }
            cpuMeterContainer.setLayoutParams(layoutParams);
            cpuLayout.addView(cpuMeterContainer);
            
            // The 1-based core number is shown only when there are several cores.
            if (cpuMeters.length > 1) {
                TextView cpuMeterCounter = new TextView(context);
                layoutParams = LayoutUtil.linear(false, false);
                layoutParams.width = (smallMargin * 3);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                cpuMeterCounter.setLayoutParams(layoutParams);
                cpuMeterCounter.setText(String.valueOf(i + 1));
                cpuMeterCounter.setTypeface(Typefaces.LIGHT);
                cpuMeterCounter.setTextSize(30);
                cpuMeterCounter.setTextColor(0xffffffaf);
                cpuMeterContainer.addView(cpuMeterCounter);
            }
            
            cpuMeters[i] = new PieMultiIndicator(context);
            cpuMeters[i].setLegend(legendColorsOnline, legendText);
            cpuMeterContainer.addView(cpuMeters[i]);
        }

        // When the current frequency cannot be read, cpuFreqMeter and cpuFreqText stay null and
        // updateMeters skips them.
        if (Cpu.clockFrequency.isCurrentAvailable()) {
            LinearLayout cpuFreqLayout = new LinearLayout(context);
            cpuFreqLayout.setOrientation(LinearLayout.HORIZONTAL);
            layoutParams = LayoutUtil.linear(true, false);
            layoutParams.topMargin = smallMargin;
            cpuFreqLayout.setLayoutParams(layoutParams);
            cpuLayout.addView(cpuFreqLayout);
            cpuFreqMeter = new HLineMeter(context);
            cpuFreqMeter.setHeight(TypedValue.COMPLEX_UNIT_SP, 15);
            layoutParams = LayoutUtil.linear(true, false, 1);
            layoutParams.rightMargin = smallMargin;
            cpuFreqMeter.setLayoutParams(layoutParams);
            cpuFreqLayout.addView(cpuFreqMeter);
            cpuFreqText = new TextView(context);
            cpuFreqLayout.addView(cpuFreqText);
        }

        // The plot pulls its columns from CpuPlotData on each redraw; updateMeters only
        // invalidates it.
        cpuPlot = new ColumnPlot(context);
        cpuPlot.addVerticalGuide(.25f);
        cpuPlot.addVerticalGuide(.5f);
        cpuPlot.addVerticalGuide(.75f);
        cpuPlot.addHorizontalGuide(0f, "100%");
        cpuPlot.addHorizontalGuide(.25f);
        cpuPlot.addHorizontalGuide(.5f, "50%");
        cpuPlot.addHorizontalGuide(.75f);
        cpuPlot.setData(new CpuPlotData());
        layoutParams = LayoutUtil.linear(true, false);
        layoutParams.topMargin = smallMargin;
        cpuPlot.setLayoutParams(layoutParams);
        cpuLayout.addView(cpuPlot);

        infoTable.addHeader(res.getString(R.string.metrics_header_network));
        LinearLayout networkLayout = new LinearLayout(context);
        networkLayout.setPadding(0, smallMargin / 2, 0, smallMargin / 2);
        networkLayout.setOrientation(LinearLayout.VERTICAL);
        infoTable.addItem(networkLayout);

        LinearLayout rxLayout = new LinearLayout(context);
        rxLayout.setOrientation(LinearLayout.HORIZONTAL);
        rxLayout.setLayoutParams(LayoutUtil.linear(true, false));
        networkLayout.addView(rxLayout);
        rxPlot = new ColumnPlot(context);
        rxPlot.addVerticalGuide(.25f);
        rxPlot.addVerticalGuide(.5f);
        rxPlot.addVerticalGuide(.75f);
        rxPlot.addHorizontalGuide(.5f);
        // false selects the receive history; txPlot below passes true for transmit.
        rxPlot.setData(new NetPlotData(false));
        layoutParams = LayoutUtil.linear(true, true, 1);
        layoutParams.rightMargin = smallMargin;
        rxPlot.setLayoutParams(layoutParams);
        rxLayout.addView(rxPlot);
        rxRate = new BandwidthMeter(context, false);
        rxRate.setMeterHeight(TypedValue.COMPLEX_UNIT_SP, 15);
        rxRate.setLabelText(res.getString(R.string.metrics_receive));
        // With weight 1 on both the plot and the rate meter, the row splits its width between
        // them.
        rxRate.setLayoutParams(LayoutUtil.linear(true, false, 1));
        rxLayout.addView(rxRate);

        LinearLayout txLayout = new LinearLayout(context);
        txLayout.setOrientation(LinearLayout.HORIZONTAL);
        txLayout.setLayoutParams(LayoutUtil.linear(true, false));
        networkLayout.addView(txLayout);
        txLayout.setPadding(0, smallMargin / 2, 0, 0);
        txPlot = new ColumnPlot(context);
        txPlot.addVerticalGuide(.25f);
        txPlot.addVerticalGuide(.5f);
        txPlot.addVerticalGuide(.75f);
        txPlot.addHorizontalGuide(.5f);
        txPlot.setData(new NetPlotData(true));
        layoutParams = LayoutUtil.linear(true, true, 1);
        layoutParams.rightMargin = smallMargin;
        txPlot.setLayoutParams(layoutParams);
        txLayout.addView(txPlot);
        txRate = new BandwidthMeter(context, true);
        txRate.setMeterHeight(TypedValue.COMPLEX_UNIT_SP, 15);
        txRate.setLabelText(res.getString(R.string.metrics_transmit));
        txRate.setLayoutParams(LayoutUtil.linear(true, false, 1));
        txLayout.addView(txRate);

        infoTable.addHeader(res.getString(R.string.metrics_header_memory));
        // Two slices, used and free, in the same order as the values array built in
        // updateSlowMeters.
        memoryMeter = new PieMultiIndicator(context);
        memoryMeter.setLegend(new int[] {res.getColor(R.color.meter_memory_used), res.getColor(R.color.meter_memory_free)}, 
                new String[] {res.getString(R.string.metrics_used), res.getString(R.string.metrics_free)});
        infoTable.addItem(memoryMeter);

        memoryText = new TextView(context);
        // The free-memory text is shown inside the pie widget and rewritten on each slow update.
        memoryMeter.addItem(memoryText);
        
        String[] storageLegend = new String[] {res.getString(R.string.metrics_used), res.getString(R.string.metrics_free)};
        Storage.refresh();
        StorageBase[] userStorageBases = Storage.get().getUserFileStorage();
        userStorageMeters = new StorageMeter[userStorageBases.length];
        // Each volume gets its own header. Only USER_INTERNAL uses the internal header and colors;
        // every other type is shown as external storage.
        for (int i = 0; i < userStorageBases.length; i++) {
            userStorageMeters[i] = new StorageMeter(userStorageBases[i]);
            if (userStorageBases[i].getType() == StorageBase.Type.USER_INTERNAL) {
                infoTable.addHeader(res.getString(R.string.metrics_header_internal_storage));
                userStorageMeters[i].setLegend(new int[] {res.getColor(R.color.meter_storage_internal_used), res.getColor(R.color.meter_storage_internal_free)}, 
                        storageLegend);
            } else {
                infoTable.addHeader(res.getString(R.string.metrics_header_external_storage));
                userStorageMeters[i].setLegend(new int[] {res.getColor(R.color.meter_storage_external_used), res.getColor(R.color.meter_storage_external_free)}, 
                        storageLegend);
            }
            infoTable.addItem(userStorageMeters[i]);
        }

        infoTable.addHeader(res.getString(R.string.metrics_header_battery));
        
        // A vertical stack: the charge bar on top, then a row with the percent text taking the
        // spare width and the voltage text on the right.
        LinearLayout batteryLayout = new LinearLayout(context);
        batteryLayout.setOrientation(LinearLayout.VERTICAL);
        batteryLayout.setPadding(0, smallMargin / 2, 0, smallMargin / 2);
        batteryMeter = new HLineMeter(context);
        batteryMeter.setLayoutParams(LayoutUtil.linear(true, false));
        batteryMeter.setHeight(TypedValue.COMPLEX_UNIT_SP, 20);
        batteryMeter.setBackground(res.getColor(R.color.meter_battery_bg));
        batteryMeter.setForeground(res.getColor(R.color.meter_battery_fg));
        batteryMeter.setBorder(res.getColor(R.color.meter_battery_border));
        batteryLayout.addView(batteryMeter);
        
        LinearLayout batteryLabelLayout = new LinearLayout(context);
        batteryLabelLayout.setLayoutParams(LayoutUtil.linear(true, false));
        batteryLabelLayout.setOrientation(LinearLayout.HORIZONTAL);
        batteryLayout.addView(batteryLabelLayout);
        
        batteryPercentView = new TextView(context);
        batteryPercentView.setLayoutParams(LayoutUtil.linear(true, false, 1));
        batteryLabelLayout.addView(batteryPercentView);
        
        batteryVoltageView = new TextView(context);
        LayoutParams batteryVoltageLayoutParams = LayoutUtil.linear(false, false);
        batteryVoltageLayoutParams.leftMargin = smallMargin;
        batteryVoltageView.setLayoutParams(batteryVoltageLayoutParams);
        batteryLabelLayout.addView(batteryVoltageView);
        
        infoTable.addItem(batteryLayout);
        
        infoTable.addHeader(res.getString(R.string.metrics_header_temp));
        // The unit preference is read only here, so a change takes effect only when a new
        // LiveMetrics is built.
        boolean fahrenheit = settings.isTemperatureFahrenheit();
        
        batteryTempMeter = new TempMeter(context);
        batteryTempMeter.setUnits(fahrenheit ? TempMeter.Units.FAHRENHEIT : TempMeter.Units.CELSIUS);
        batteryTempMeter.setLabel(res.getString(R.string.metrics_battery_temp));
        batteryTempMeter.setMaximumRange(MAXIMUM_TEMP);
        infoTable.addItem(batteryTempMeter);

        tempMeters = new HashMap<CharSequence, TempMeter>();
        if (tempSensors != null && tempSensors.size() > 0) {
            // Each sensor's meter range is capped at MAXIMUM_TEMP: a sensor reporting 125 gets 60,
            // one reporting 40 keeps 40.
            for (Sensor sensor : tempSensors) {
                TempMeter tempMeter = new TempMeter(context);
                tempMeter.setUnits(fahrenheit ? TempMeter.Units.FAHRENHEIT : TempMeter.Units.CELSIUS);
                tempMeter.setLabel(sensor.getName());
                tempMeter.setMaximumRange(Math.min(MAXIMUM_TEMP, sensor.getMaximumRange()));
                infoTable.addItem(tempMeter);
                tempMeters.put(sensor.getName(), tempMeter);
            }
        }
        
        // Created only if the constructor got a real reading; updateSlowMeters checks both
        // cpuTempMeter and cpuTempAvailable before using it.
        if (cpuTempAvailable) {
            cpuTempMeter = new TempMeter(context);
            cpuTempMeter.setUnits(fahrenheit ? TempMeter.Units.FAHRENHEIT : TempMeter.Units.CELSIUS);
            cpuTempMeter.setLabel(res.getString(R.string.metrics_cpu_temp));
            cpuTempMeter.setMaximumRange(MAXIMUM_TEMP);
            // Integer division drops the last digit: 452 becomes 45.
            cpuTempMeter.setValue(cpuTemp / 10);
            infoTable.addItem(cpuTempMeter);
        }

        addView(scrollContainer);
    }

    /**
     * The fast sampling loop. Each pass refreshes CPU usage and network counters, asks for a UI
     * update, then sleeps. Setting completed from stopMonitor ends the loop only after the current
     * sleep, so an old thread can run one more pass while a new Monitor has already started.
     * Interrupts are ignored, so the flag is the only way to stop it.
     */
    private class Monitor implements Runnable {
        private volatile boolean completed = false;

        @Override
        public void run() {
            while (!completed) {
                Cpu.calculateUsage(true);
                Network.getNetUsage();
                updateMeters();
                try {
                    Thread.sleep(METER_MONITOR_INTERVAL);
                } catch (InterruptedException e) {
                    /* Ignore */
                }
            }
            completed = true;
        }
    }

    /**
     * The slow loop: every 5 seconds it rereads CPU temperature, only when a reading existed at
     * construction, and asks for the memory, storage, battery and temperature refresh.
     */
    private class SlowMonitor implements Runnable {
        private volatile boolean completed = false;
        
        @Override
        public void run() {
            while (!completed) {

                if (cpuTempAvailable) {
                    cpuTemp = Cpu.getTemperature();
                }
                updateSlowMeters();
                try {
                    Thread.sleep(SLOW_METER_MONITOR_INTERVAL);
                } catch (InterruptedException e) {
                    /* Ignore */
                }
            }
            completed = true;
        }
        
    }
    
	/**
	 * Starts all sampling; calling it again while active restarts everything, because startMonitor
	 * stops first.
	 */
	@Override
	public void activate() {
		startMonitor();
	}

	@Override
	public void passivate() {
		stopMonitor();
	}
	
	/**
	 * Calls stopMonitor first so that a repeated start does not register the receiver twice or
	 * leave earlier threads running. Both methods synchronize on this view, so a start and a stop
	 * cannot interleave.
	 */
	private synchronized void startMonitor() {
        stopMonitor();
        receiversRegistered = true;
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Sensor events arrive as fast as the sensor allows, but only the latest value per sensor
        // is kept and it is displayed at most every 5 seconds.
        for (Sensor sensor : tempSensors) {
            sensorManager.registerListener(tempListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
        monitor = new Monitor();
        new Thread(monitor).start();
        slowMonitor = new SlowMonitor();
        new Thread(slowMonitor).start();
	}
	
	/**
	 * Can be called when nothing was started: the flag and null checks make every step a no-op in
	 * that case.
	 */
	private synchronized void stopMonitor() {
        if (receiversRegistered) {
            getContext().unregisterReceiver(batteryReceiver);
            receiversRegistered = false;
        }
        if (tempSensors != null) {
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            sensorManager.unregisterListener(tempListener);
        }
        if (monitor != null) {
	        // Only signals the thread to finish; it does not wait for the thread, which exits
	        // after its current sleep.
	        monitor.completed = true;
	        monitor = null;
	    }
        if (slowMonitor != null) {
            slowMonitor.completed = true;
            slowMonitor = null;
        }
	}

    /**
     * Runs on the Monitor thread and shares the handler lock with updateSlowMeters. If the
     * previous post has not run yet, this sample adds nothing to the queue, so a busy UI thread
     * never builds a backlog; the plots read their data when redrawn, so they still show the
     * latest history.
     */
    private void updateMeters() {
        synchronized (handler) {
            // Do nothing unless there is something to be done.
            if (meterUpdateQueued) {
                return;
            }
    
            meterUpdateQueued = true;
            // The average clock is read on the worker thread and captured in a final local for the
            // posted Runnable.
            final int cpuClock = Cpu.clockFrequency.getAverage();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    rxPlot.invalidate();
                    txPlot.invalidate();
                    cpuPlot.invalidate();
    
                    if (cpuFreqMeter != null && cpuFreqText != null) {
                        // The clock value is divided by 1000 for the MHz label, so 1,512,000 is
                        // shown as 1512 MHz.
                        cpuFreqText.setText((cpuClock / 1000) + " MHz");
                        if (maxCpuFreq > 0) {
                            // This gives a per-mille value: 1,200,000 / (1,500,000 / 1000) = 800.
                            // That is the same 0–1000 scale as the battery bar, which gets charge
                            // times 10.
                            cpuFreqMeter.setValue(cpuClock / (maxCpuFreq / 1000));
                        }
                    }
    
                    // CPU Monitors
                    for (int i = 0; i < cpuMeters.length; ++i) {
                        boolean online = Cpu.utilization.coreMonitor[i].online;
                        // Usage counters are in tenths of a percent, so 253 becomes 25.3. Idle is
                        // the remainder: 25.3 system, 10 user and 0 nice leave 64.7 idle.
                        float sys = Cpu.utilization.coreMonitor[i].cpuSystemUsage / 10f;
                        float user = Cpu.utilization.coreMonitor[i].cpuUserUsage / 10f;
                        float nice = Cpu.utilization.coreMonitor[i].cpuUserNiceUsage / 10f;
                        float idle = 100f - (sys + user + nice);
                        float[] fvalues = new float[] { sys, user, nice, idle };
                        // The legend and overlay are reset on every pass, so a core that comes
                        // back online returns to normal colors and its sleep overlay is cleared
                        // with null.
                        cpuMeters[i].setLegend(online ? legendColorsOnline : legendColorsOffline, legendText);
                        cpuMeters[i].setOverlayText(online ? null : getContext().getString(R.string.metrics_sleep));
                        cpuMeters[i].update(fvalues);
                    }
    
                    // Clearing the flag here, inside the posted Runnable, is what lets the next
                    // sample post again.
                    meterUpdateQueued = false;
    
                    rxRate.setBandwidth(Network.netReceiveRate);
                    txRate.setBandwidth(Network.netTransmitRate);
                }
            });
        }

    }

    /**
     * Same one-pending-post rule as updateMeters, using its own flag. Battery, sensor and CPU
     * temperature values were written earlier by the receiver, listener and SlowMonitor; this
     * method only displays the latest ones.
     */
    private void updateSlowMeters() {
        synchronized (handler) {
            if (slowMeterUpdateQueued) {
                return;
            }
            slowMeterUpdateQueued = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Resources res = getResources();
    
                    // Memory Meters
                    
                    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                    activityManager.getMemoryInfo(memoryInfo);
                    // Percentages of total memory. With 1.5 GB available out of 3 GB, avail is 50
                    // and used is 50.
                    float avail = ((float) memoryInfo.availMem / (float) Memory.totalMemory) * 100f;
                    float used = 100f - avail;
                    float[] fvalues = new float[] { used, avail };
                    memoryMeter.update(fvalues);
                    // availMem is in bytes, so formatMemory receives kilobytes.
                    memoryText.setText(StringUtil.formatMemory(memoryInfo.availMem / 1024) + " " + res.getString(R.string.metrics_available));
    
                    // Each storage meter runs a StatFs query on the handler's thread every 5
                    // seconds.
                    for (StorageMeter userStorageMeter : userStorageMeters) {
                        userStorageMeter.update();
                    }
                    
                    slowMeterUpdateQueued = false;
                    
                    if (cpuTempMeter != null && cpuTempAvailable) {
                        Log.d(SystemPanel.LOG_TAG, "cputemp:" + cpuTemp * 9 / 50);
                        cpuTempMeter.setValue(cpuTemp / 10);
                    }
                    
                    // Scales the 0–100 percentage to the bar's 0–1000 range: 73% becomes 730.
                    batteryMeter.setValue(batteryCharge * 10);
                    batteryPercentView.setText(batteryCharge + "% " + res.getString(R.string.metrics_remaining) + " ("
                            + res.getString(batteryCharging ? R.string.metrics_charging : R.string.metrics_discharging)
                            + ")");
                    // A voltage of 0, as before the first broadcast, leaves the label empty.
                    batteryVoltageView.setText(batteryVoltage == 0 ? "" : batteryVoltage + "mV");
                    
                    batteryTempMeter.setValue(batteryTemp);
                    
                    // Only sensors that already sent an event are updated; the others keep their
                    // previous value.
                    for (Sensor sensor : tempSensors) {
                        TempMeter tm = tempMeters.get(sensor.getName());
                        if (tm != null) {
                            Float f = tempSensorValues.get(sensor.getName());
                            if (f != null) {
                                tm.setValue(f);
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Supplies the combined CPU history on a 0–1000 scale, matching usage counted in tenths of a
     * percent. Column c reads history index HISTORY_BUFFER_SIZE - c, so column 0 reads index
     * HISTORY_BUFFER_SIZE and the last column reads index 1.
     */
    private class CpuPlotData extends ColumnPlot.AbstractData {

        @Override
        public float getMax() {
            return 1000;
        }

        @Override
        public float getMin() {
            return 0;
        }

        @Override
        public float getOrigin() {
            return 0;
        }

        @Override
        public float getValue(int column) {
            return Cpu.utilization.combinedMonitor.getHistory(CpuUtilization.HISTORY_BUFFER_SIZE - column);
        }

        @Override
        public int size() {
            return CpuUtilization.HISTORY_BUFFER_SIZE;
        }
    }

    /**
     * Network history for one direction, chosen by tx. Raw rates are converted by
     * BandwidthMeter.getFraction into the 0–1 range that getMax and getMin declare. Columns use
     * the same reversed index as CpuPlotData.
     */
    private class NetPlotData extends ColumnPlot.AbstractData {
        private boolean tx;

        public NetPlotData(boolean tx) {
            this.tx = tx;
        }

        @Override
        public float getMax() {
            return 1f;
        }

        @Override
        public float getMin() {
            return 0f;
        }

        @Override
        public float getOrigin() {
            return 0f;
        }

        @Override
        public float getValue(int column) {
            int index = Network.HISTORY_BUFFER_SIZE - column;
            return BandwidthMeter.getFraction(tx ? Network.getNetTransmitHistory(index) : Network.getNetReceiveHistory(index));
        }

        @Override
        public int size() {
            return Network.HISTORY_BUFFER_SIZE;
        }
    }

    /**
     * A used/free pie for one storage path with an available-space label. Its update() runs from
     * the slow UI refresh.
     */
    private class StorageMeter extends PieMultiIndicator {
        private StorageBase storageBase;
        private TextView storageText;

        StorageMeter(StorageBase storageBase) {
            super(LiveMetrics.this.getContext());
            this.storageBase = storageBase;
            Context context = LiveMetrics.this.getContext();

            storageText = new TextView(context);
            addItem(storageText);
        }

        void update() {
            Resources res = getResources();
            // StatFs values are block counts. With 4096-byte blocks, 1,000,000 in total and
            // 250,000 available, total is 4,096,000,000 bytes, availP is 25 and usedP is 75.
            // Because blockSize is a long, the products are done in long arithmetic and do not
            // overflow int.
            StatFs stats = new StatFs(storageBase.getPath());
            long blockSize = stats.getBlockSize();
            long total = blockSize * stats.getBlockCount();
            long avail = blockSize * stats.getAvailableBlocks();
            float availP = ((float) avail / (float) total) * 100f;
            float usedP = 100f - availP;
            float[] fvalues = new float[] { usedP, availP };
            update(fvalues);

            storageText.setText(StringUtil.formatMemory(avail / 1024) + " " + res.getString(R.string.metrics_available));
        }
    }    

    /**
     * Keeps only the latest first value of each temperature sensor, keyed by sensor name. An event
     * with an empty values array stores 0.
     */
    private SensorEventListener tempListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Ignore
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float temp = event.values.length > 0 ? event.values[0] : 0f;
            tempSensorValues.put(event.sensor.getName(), temp);
        }
    };
   
    
    
    /**
     * The maximum temperature that temperature meters will need to represent (Celsius).
     * Also caps the range of sensors that report an unrealistic maximum.
     */
    private static final int MAXIMUM_TEMP = 60;
}
