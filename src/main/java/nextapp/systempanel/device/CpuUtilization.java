/*
 * Measures CPU load from the cumulative jiffy counters in /proc/stat: update reads the file at
 * most once per 500 ms and passes each matching line to a Monitor, one for the aggregate line and
 * one per present core. Each Monitor keeps a State holding the last raw counters and their
 * timestamp. It turns the change since its previous sample into usage figures in thousandths, from
 * 0 to 1000. The aggregate Monitor also appends its total usage to a ring buffer read back through
 * getHistory. A Monitor's first sample only sets the baseline, so its usage values stay 0 until a
 * second update.
 */
package nextapp.systempanel.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.systempanel.SystemPanel;

public class CpuUtilization {

    /**
     * Usage values are scaled to this, so 1000 means 100.0% and 475 means 47.5%.
     */
    private static final int PRECISION = 1000;
    /**
     * Each jiffy is counted as 10 ms, that is, a 100 Hz tick.
     */
    public static final int CPU_MS_PER_USER_HZ = 10;

    public static final int HISTORY_BUFFER_SIZE = 60;
    /**
     * The ring buffer holds 20 slots beyond the advertised 60, and offsets from 0 to 80 passed to
     * getHistory map to valid slots.
     */
    private static final int HISTORY_BUFFER_SIZE_REAL = HISTORY_BUFFER_SIZE + 20;

    /**
     * Capture group numbers of CPU_JIFFY_PARSER; group 1 is the core number, which is empty on the
     * aggregate line.
     */
    private static final int CPU_JIFFY_PARSER_GROUP_ID = 1;
    private static final int CPU_JIFFY_PARSER_GROUP_USER = 2;
    private static final int CPU_JIFFY_PARSER_GROUP_USER_NICE = 3;
    private static final int CPU_JIFFY_PARSER_GROUP_SYSTEM = 4;
    private static final int CPU_JIFFY_PARSER_GROUP_IDLE = 5;
    private static final int CPU_JIFFY_PARSER_GROUP_IOWAIT = 6;
    private static final int CPU_JIFFY_PARSER_GROUP_IRQ = 7;
    private static final int CPU_JIFFY_PARSER_GROUP_SOFTIRQ = 8;

    /**
     * Milliseconds of elapsed time that one history slot stands for.
     */
    private static final int HISTORY_INTERVAL = 2000;

    private static final int MINIMUM_UPDATE_INTERVAL = 500;

    /**
     * Matches "cpu" with an optional core number, followed by the first seven counters (user,
     * nice, system, idle, iowait, irq, softirq); later columns are ignored, and find() lets the
     * match start anywhere in the line.
     */
    private static final Pattern CPU_JIFFY_PARSER
        = Pattern.compile("cpu(\\d*)\\s+(\\d+)\\s+(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)\\s(\\d+)", Pattern.CASE_INSENSITIVE);

    private static final File PROC_STAT = new File("/proc/stat");

    private long lastUpdateTime = 0;

    public final Monitor combinedMonitor;
    public final Monitor[] coreMonitor;

    /**
     * The core array is sized from Cpu.cpuPresentCount at construction, and update drops lines
     * whose core number falls outside it.
     */
    public CpuUtilization() {
        combinedMonitor = new Monitor(-1, true);
        coreMonitor = new Monitor[Cpu.cpuPresentCount];
        for (int i = 0; i < Cpu.cpuPresentCount; i++) {
            coreMonitor[i] = new Monitor(i, false);
        }
    }

    /**
     * Returns false only on an I/O failure, and a call within 500 ms of the last read returns true
     * without reading. When coreUpdate is false, only the aggregate monitor changes, and the
     * per-core monitors keep their old values and online flags.
     */
    public synchronized boolean update(boolean coreUpdate) {
        BufferedReader jiffyReader = null;
        try {
            long time = System.currentTimeMillis();
            if (time < lastUpdateTime + MINIMUM_UPDATE_INTERVAL) {
                return true;
            }

            // lastUpdateTime is also the timestamp given to every monitor in this pass, which the
            // offline check below relies on.
            lastUpdateTime = time;
            jiffyReader = new BufferedReader(new FileReader(PROC_STAT), 132);

            String line;
            while ( (line = jiffyReader.readLine()) != null) {
                Matcher mat = CPU_JIFFY_PARSER.matcher(line);

                if (mat.find()) {
                    String coreIdString = mat.group(1);
                    if (coreIdString == null || coreIdString.length() == 0) {
                        combinedMonitor.update(time, mat);
                    } else if (coreUpdate) {
                        int coreId = Integer.parseInt(coreIdString);
                        if ((coreId >= 0) && (coreId < coreMonitor.length)) {
                            coreMonitor[coreId].update(time, mat);
                        }
                    }
                }
            }

            if (coreUpdate) {
                // Cores absent from /proc/stat in this pass are offline.
                for (int i = 0; i < coreMonitor.length; i++) {
                    // Monitor.update stores the pass time in state.cpuTime, so a mismatch means no
                    // line for this core was seen in this pass.
                    if (coreMonitor[i].state.cpuTime != lastUpdateTime) {
                        coreMonitor[i].updateOffline(time);
                    }
                }
            }

            return true;
        } catch (IOException e) {
            Log.w(SystemPanel.LOG_TAG, "Error querying /proc/stat.", e);
            return false;
        } finally {
            if (jiffyReader != null) {
                try {
                    jiffyReader.close();
                } catch (IOException e) {
                    // A failed close makes the whole call return false, even though the counters
                    // were already read.
                    Log.w(SystemPanel.LOG_TAG, "Error querying /proc/stat.", e);
                    return false;
                }
            }
        }
    }

    /**
     * Turns successive State samples into usage for one core, or for all cores when coreId is
     * negative.
     */
    public static class Monitor {
        public final State state;
        public boolean online;

        public int cpuTotalUsage;
        public int cpuUserUsage;
        public int cpuUserNiceUsage;
        public int cpuSystemUsage;

        private int[] history;
        private int historyCursor;

        /**
         * Number of cores whose time is summed in the sampled line: the present core count for the
         * aggregate monitor, and 1 for a single core.
         */
        private int coreFactor;
        private boolean trackHistory;

        private int coreId;

        public Monitor(int coreId, boolean trackHistory) {
            super();
            this.state = new State();
            this.online = false;
            this.history = new int[HISTORY_BUFFER_SIZE_REAL];
            this.historyCursor = 0;
            this.coreFactor = coreId < 0 ? Cpu.cpuPresentCount : 1;
            this.trackHistory = trackHistory;
            this.coreId = coreId;
        }

        /**
         * Clamps to 0..1000; the long is cast to int before clamping.
         */
        private static final int bound_0_1000(long value) {
            return Math.min(PRECISION, Math.max(0, (int) value));
        }

        /**
         * Offset 0 returns the newest slot. Example: with historyCursor 5 and offset 7, the index
         * is (5 + 80 - 7) % 80 = 78.
         */
        public int getHistory(int previousIntervals) {
            return history[(historyCursor + HISTORY_BUFFER_SIZE_REAL - previousIntervals) % HISTORY_BUFFER_SIZE_REAL];
        }

        public int getCoreId() {
            return coreId;
        }

        public void update(long time, Matcher matcher) {
            online = true;

            // The previous sample's values are saved before loadData overwrites them.
            long startTime = state.cpuTime;
            long startUsedTotalJiffies = state.cpuNonIdleJiffies;
            long startUsedUserJiffies = state.cpuUserJiffies;
            long startUsedUserNiceJiffies = state.cpuUserNiceJiffies;
            long startUsedSystemJiffies = state.cpuSystemJiffies;

            state.loadData(time, matcher);

            // A zero start time means there is no prior sample, so only the baseline is stored.
            if (startTime != 0) {
                long dUsedTotalJiffies = state.cpuNonIdleJiffies - startUsedTotalJiffies;
                long dUsedUserJiffies = state.cpuUserJiffies - startUsedUserJiffies;
                long dUsedUserNiceJiffies = state.cpuUserNiceJiffies - startUsedUserNiceJiffies;
                long dUsedSystemJiffies = state.cpuSystemJiffies - startUsedSystemJiffies;
                // Wall-clock span times the core count gives the CPU time available. Example: 4
                // cores over 1000 ms give 4000 ms, and 200 non-idle jiffies then yield 1000 * 200
                // * 10 / 4000 = 500, that is, 50.0%.
                long dCoreTimeMs = coreFactor * (state.cpuTime - startTime);

                // Guards the divisions below against two samples that share a timestamp.
                if (dCoreTimeMs != 0) {

                    cpuTotalUsage = bound_0_1000(
                            PRECISION * dUsedTotalJiffies * CPU_MS_PER_USER_HZ / dCoreTimeMs);

                    cpuUserUsage = bound_0_1000(
                            PRECISION * dUsedUserJiffies * CPU_MS_PER_USER_HZ / dCoreTimeMs);

                    cpuUserNiceUsage = bound_0_1000(
                            PRECISION * dUsedUserNiceJiffies * CPU_MS_PER_USER_HZ / dCoreTimeMs);

                    cpuSystemUsage = bound_0_1000(
                            PRECISION * dUsedSystemJiffies * CPU_MS_PER_USER_HZ / dCoreTimeMs);

                    if (trackHistory) {
                        // Writes one slot per full 2000 ms elapsed, at least one and at most 80,
                        // each filled with the latest total. Example: 5000 ms since the last
                        // sample writes 2 slots, and 600 ms still writes 1.
                        int cpuUsageHistoryCursorPositions = Math.max(1, (int) Math.min(HISTORY_BUFFER_SIZE_REAL, (time - startTime) / HISTORY_INTERVAL));
                        for (int i = 0; i < cpuUsageHistoryCursorPositions; i++) {
                            historyCursor++;
                            history[historyCursor % HISTORY_BUFFER_SIZE_REAL] = cpuTotalUsage;
                        }
                    }
                }
            }
        }

        /**
         * Only the timestamp moves; the raw jiffy counters keep their last online values.
         */
        public void updateOffline(long time) {
            online = false;
            state.loadDataOffline(time);
            cpuTotalUsage = 0;
            cpuUserUsage = 0;
            cpuUserNiceUsage = 0;
            cpuSystemUsage = 0;
        }
    }

    /**
     * Raw counters from one /proc/stat line, plus the time they were read.
     */
    public static class State {
        public long cpuTime;

        private long cpuUserJiffies;
        private long cpuUserNiceJiffies;
        public long cpuIdleJiffies;
        private long cpuSystemJiffies;
        private long cpuIOWaitJiffies;
        private long cpuIrqJiffies;
        private long cpuSoftIrqJiffies;

        public long cpuTotalJiffies;
        public long cpuNonIdleJiffies;

        public State() {
            super();

            cpuTime = 0;

            cpuUserJiffies = 0;
            cpuUserNiceJiffies = 0;
            cpuIdleJiffies = 0;
            cpuSystemJiffies = 0;
            cpuIOWaitJiffies = 0;
            cpuIrqJiffies = 0;
            cpuSoftIrqJiffies = 0;

            cpuTotalJiffies = 0;
            cpuNonIdleJiffies = 0;
        }

        private void loadData(long time, Matcher matcher) {
            cpuTime = time;

            cpuUserJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_USER));
            cpuUserNiceJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_USER_NICE));
            cpuSystemJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_SYSTEM));
            cpuIdleJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_IDLE));
            cpuIOWaitJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_IOWAIT));
            cpuIrqJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_IRQ));
            cpuSoftIrqJiffies = Long.parseLong(matcher.group(CPU_JIFFY_PARSER_GROUP_SOFTIRQ));

            // Non-idle time counts iowait, irq and softirq along with user, nice and system; only
            // idle is left out.
            cpuNonIdleJiffies = cpuUserJiffies + cpuUserNiceJiffies + cpuSystemJiffies
                + cpuIOWaitJiffies + cpuIrqJiffies + cpuSoftIrqJiffies;

            cpuTotalJiffies = cpuNonIdleJiffies + cpuIdleJiffies;
        }

        private void loadDataOffline(long time) {
            cpuTime = time;
        }
    }
}
