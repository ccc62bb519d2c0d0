/*
 * Tracks the clock speed of cpu0 through cpufreq sysfs files. update reads the time_in_state table
 * and compares each frequency's cumulative time with the value stored on the previous call. It
 * then averages the frequencies, each weighted by the time spent at it since that call. getAverage
 * falls back to a direct current reading when the stats table is missing or a read has failed.
 * Minimum, maximum and current values are read from their files on each call.
 */
package nextapp.systempanel.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.af.util.FileUtil;
import nextapp.systempanel.SystemPanel;

public class CpuClockFrequency {

    /**
     * Only cpu0 is read; other cores are not consulted.
     */
    private static final String CPU_FREQ_BASE = "/sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String CPU_FREQ_STATE_TABLE = CPU_FREQ_BASE + "stats/time_in_state";
    /**
     * Matches table rows such as "300000 1234": a frequency followed by its cumulative time.
     */
    private static final Pattern CPU_FREQ_PARSER = Pattern.compile("^(\\d+)\\s*(\\d+)");

    /**
     * The scaling file is preferred and the cpuinfo file is used when it is absent.
     */
    private static final String CPU_FREQ_MIN =  FileUtil.getFirstFile(
          CPU_FREQ_BASE + "scaling_min_freq",
          CPU_FREQ_BASE + "cpuinfo_min_freq");

    private static final String CPU_FREQ_MAX = FileUtil.getFirstFile(
          CPU_FREQ_BASE + "scaling_max_freq",
          CPU_FREQ_BASE + "cpuinfo_max_freq");

    private static final String CPU_FREQ_CUR = FileUtil.getFirstFile(
          CPU_FREQ_BASE + "scaling_cur_freq",
          CPU_FREQ_BASE + "cpuinfo_cur_freq");

    /**
     * Set in the constructor if the table is absent, or on any error in update; never cleared, so
     * update becomes a no-op.
     */
    private boolean cpuFreqStatsReadFailed;
    private boolean cpuFreqCurrentReadFailed;

    /**
     * Last cumulative time seen per frequency; this is the baseline the next update subtracts.
     */
    private final Map<Long, Long> totalTimeInFrequency;
    /**
     * Keeps the previous value when no time has elapsed, and is 0 until the first interval with
     * elapsed time.
     */
    private int averageCpuFrequency;

    CpuClockFrequency() {
        this.cpuFreqStatsReadFailed = !new File(CPU_FREQ_STATE_TABLE).exists();
        // The null check comes first because new File(null) throws NullPointerException.
        this.cpuFreqCurrentReadFailed = (CPU_FREQ_CUR == null || !new File(CPU_FREQ_CUR).canRead());
        totalTimeInFrequency = new HashMap<Long, Long>();
    }

    private void failCpuFreqStatsRead(Exception e) {
        cpuFreqStatsReadFailed = true;
        fail("CPU frequency read failed, canceling future reads.", e);
    }

    private void fail(String message, Exception e) {
        if (message == null) {
            message = "CPU monitoring failure.";
        }

        if (e == null) {
            Log.w(SystemPanel.LOG_TAG, message);
        } else {
            Log.w(SystemPanel.LOG_TAG, message, e);
        }
    }

    public int getAverage() {
        if (cpuFreqStatsReadFailed) {
            return getCurrent();
        } else {
            return averageCpuFrequency;
        }
    }

    public int getMinimum() {
        return FileFetch.firstLineInteger(CPU_FREQ_MIN, 0);
    }

    public int getMaximum() {
        return FileFetch.firstLineInteger(CPU_FREQ_MAX, 0);
    }

    public int getCurrent() {
        return FileFetch.firstLineInteger(CPU_FREQ_CUR, 0);
    }

    /**
     * True if either source works, since getAverage can answer from stats or from the
     * current-frequency file.
     */
    public boolean isCurrentAvailable() {
        return !cpuFreqStatsReadFailed || !cpuFreqCurrentReadFailed;
    }

    public boolean isFeatureAvailable() {
        return !cpuFreqStatsReadFailed;
    }

    /**
     * Called through Cpu.calculateUsage. On the first call no baseline exists, so the average
     * covers all time recorded in the table.
     */
    void update() {
        if (cpuFreqStatsReadFailed) {
            return;
        }

        long totalMhzFractionsMeasured = 0;
        long totalTime = 0;

        BufferedReader reader = null;
        try {
            try {
                reader = new BufferedReader(new FileReader(CPU_FREQ_STATE_TABLE), 1024);

                String line;
                while ((line = reader.readLine()) != null) {
                    Matcher m = CPU_FREQ_PARSER.matcher(line);
                    if (!m.find()) {
                        continue;
                    }
                    long frequency = Long.parseLong(m.group(1));

                    Long previouslyReportedTotalTime = totalTimeInFrequency.get(frequency);
                    if (previouslyReportedTotalTime == null) {
                        previouslyReportedTotalTime = 0L;
                    }

                    long currentTotalTimeInFrequency = Long.parseLong(m.group(2));
                    // For example, a previous state {300000:100, 1200000:50} and a new one
                    // {300000:110, 1200000:80} give deltas 10 and 30, and (10*300000 + 30*1200000)
                    // / 40 = 975000.
                    totalMhzFractionsMeasured += ((currentTotalTimeInFrequency - previouslyReportedTotalTime) * frequency);
                    totalTime += (currentTotalTimeInFrequency - previouslyReportedTotalTime);

                    totalTimeInFrequency.put(frequency, currentTotalTimeInFrequency);
                }

                // Zero elapsed time leaves the previous average and avoids dividing by zero.
                if (totalTime > 0) {
                    this.averageCpuFrequency = (int) (totalMhzFractionsMeasured / totalTime);
                }
            } catch (IOException ex) {
                // Any read or parse error disables all later updates.
                failCpuFreqStatsRead(ex);
            }
        } catch (RuntimeException ex) {
            failCpuFreqStatsRead(ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex2) {
                    failCpuFreqStatsRead(ex2);
                }
            }
        }
    }
}
