/*
 * Tracks network throughput from /proc/net/dev in static state shared by all callers. getNetUsage
 * samples at most once per 500 ms through updateNet, which sums the received and transmitted byte
 * counters of every listed interface except loopback. The change since the previous sample becomes
 * a bytes-per-second rate, stored in netReceiveRate and netTransmitRate and appended to two ring
 * buffers. Any runtime or I/O failure sets netReadFailed, after which updateNet no longer reads
 * the file.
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

public class Network {
    /**
     * Group 1 is the interface name, group 2 the first number (received bytes) and group 3 the
     * ninth number (transmitted bytes); the seven numbers between them are skipped.
     */
    private static final Pattern NET_IF_DATA = Pattern.compile("^\\s*([a-z0-9_]*)\\s*:\\s*(\\d+)\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*\\d+\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final File procNetDev = new File("/proc/net/dev");
    /**
     * Once set, this flag is never cleared, so it stops all later reads.
     */
    private static boolean netReadFailed = false;

    static {
        try {
            // Checked once at class load, so an unreadable file disables reads before the first
            // sample.
            if (!procNetDev.canRead() || !procNetDev.exists()) {
                failNetRead(null);
            }
        } catch (RuntimeException e) {
            failNetRead(null);
        }
    }

    private static void failNetRead(Exception e) {
        netReadFailed = true;
        if (e == null) {
            Log.w(SystemPanel.LOG_TAG, "Network transfer rate read failed, canceling future reads.");
        } else {
            Log.w(SystemPanel.LOG_TAG, "Network transfer rate read failed, canceling future reads.", e);
        }
    }

    private static long netTime = 0;
    public static long netReceiveBytes = 0;
    public static long netTransmitBytes = 0;
    public static int netReceiveRate = 0;
    public static int netTransmitRate = 0;

    public static final int HISTORY_BUFFER_SIZE = 60;
    /**
     * Offsets from 0 to 80 map to valid slots in the history getters.
     */
    private static final int HISTORY_BUFFER_SIZE_REAL = HISTORY_BUFFER_SIZE + 20;
    private static int[] netReceiveHistory = new int[HISTORY_BUFFER_SIZE_REAL];
    private static int[] netTransmitHistory = new int[HISTORY_BUFFER_SIZE_REAL];
    private static int netHistoryCursor = 0;

    private static final int INTERVAL = 500;

    /**
     * Elapsed milliseconds that one history slot stands for.
     */
    private static final int LOG_INTERVAL = 2000;

    public static void getNetUsage() {
        try {
            long time = System.currentTimeMillis();
            if (time >= netTime + INTERVAL) {
                long startTime = netTime;
                long startReceiveBytes = netReceiveBytes;
                long startTransmitBytes = netTransmitBytes;

                updateNet();

                // The first sample has no predecessor and only sets the baseline totals.
                if (startTime != 0) {
                    // Byte deltas are narrowed to int before the rate is computed.
                    int dReceiveBytes = (int) (netReceiveBytes - startReceiveBytes);
                    int dTransmitBytes = (int) (netTransmitBytes - startTransmitBytes);
                    int dTimeMs = (int) (netTime - startTime);

                    // Example: 300000 bytes received over 600 ms give 1000 * 300000 / 600 = 500000
                    // bytes per second.
                    netReceiveRate = (int) (1000f * dReceiveBytes / dTimeMs);
                    netTransmitRate = (int) (1000f * dTransmitBytes / dTimeMs);

                    // Advance the history cursor once per elapsed log interval, at least once.
                    int receiveHistoryCursorPositions = (int) Math.max(1, Math.min(HISTORY_BUFFER_SIZE_REAL, (netTime - startTime) / LOG_INTERVAL));
                    // Example: 5000 ms elapsed writes the same rates into 2 slots, 700 ms still
                    // writes 1, and long gaps are capped at 80.
                    for (int i = 0; i < receiveHistoryCursorPositions; i++) {
                        netHistoryCursor++;

                        netReceiveHistory[netHistoryCursor % HISTORY_BUFFER_SIZE_REAL] = netReceiveRate;
                        netTransmitHistory[netHistoryCursor % HISTORY_BUFFER_SIZE_REAL] = netTransmitRate;
                    }
                }
            }
        } catch (RuntimeException e) {
            failNetRead(e);
        }
    }

    /**
     * Offset 0 is the newest slot; with netHistoryCursor 3 and offset 10, the index is (3 + 80 -
     * 10) % 80 = 73.
     */
    public static int getNetReceiveHistory(int previousIntervals) {
        return netReceiveHistory[(netHistoryCursor + HISTORY_BUFFER_SIZE_REAL - previousIntervals) % HISTORY_BUFFER_SIZE_REAL];
    }

    public static int getNetTransmitHistory(int previousIntervals) {
        return netTransmitHistory[(netHistoryCursor + HISTORY_BUFFER_SIZE_REAL - previousIntervals) % HISTORY_BUFFER_SIZE_REAL];
    }

    private static void updateNet() {
        if (!netReadFailed) {
            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(procNetDev), 132);

                // The timestamp is taken after the file opens but before reading, and it is the
                // value getNetUsage divides by.
                netTime = System.currentTimeMillis();

                String l;
                Matcher m;
                long rb = 0;
                long tb = 0;

                while ( (l = br.readLine()) != null) {
                    m = NET_IF_DATA.matcher(l);
                    if (m.find())  {
                        String netIf = m.group(1).toLowerCase();
                        // Traffic on lo is skipped, so it never adds to the totals.
                        if ("lo".equals(netIf)) {
                            continue;
                        }

                        rb += Long.parseLong(m.group(2));
                        tb += Long.parseLong(m.group(3));
                    }
                }
                // The totals replace the previous values only after the whole file has been read.
                netReceiveBytes = rb;
                netTransmitBytes = tb;
            } catch (RuntimeException e) {
                failNetRead(e);
            } catch (IOException e) {
                failNetRead(e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        failNetRead(e);
                    }
                }
            }
        }
    }
}
