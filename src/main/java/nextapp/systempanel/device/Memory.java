/*
 * Computes the device's total memory in bytes once, when the class loads, from the MemTotal line
 * of /proc/meminfo. It falls back to 128 MiB when the value cannot be read or is not positive.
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

public class Memory {
    private static final Pattern MEM_TOTAL = Pattern.compile("memtotal:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final File procMeminfo = new File("/proc/meminfo");
    public static final long totalMemory;

    static {
        long t = -1;
        if (procMeminfo.canRead() && procMeminfo.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(procMeminfo), 132);
                String l;
                Matcher m;
                while ( (l = br.readLine()) != null) {
                    m = MEM_TOTAL.matcher(l);
                    // Only the first MemTotal match is used, and the loop stops there.
                    if (m.find())  {
                        long n = Long.parseLong(m.group(1));
                        // The file reports kibibytes, so 2048000 becomes 2097152000 bytes; a
                        // non-positive result leaves t at -1 and the fallback applies.
                        n *= 1024;
                        if (n > 0) {
                            t = n;
                        }
                        break;
                    }
                }
                br.close();
            } catch (IOException e) {
                fail(e);
            }
        }
        if (t == -1) {
            /*
             * The total could not be read,
             * so we mock up some reasonable memory size.
             */
            t = 128l * 1024l * 1024l;
        }
        totalMemory = t;
    }

    /**
     * Logs a warning, attaching the exception when one is given.
     */
    private static void fail(Exception e) {
        if (e == null) {
            Log.w(SystemPanel.LOG_TAG, "Failure to read memory consumption data.");
        } else {
            Log.w(SystemPanel.LOG_TAG, "Failure to read memory consumption data.", e);
        }
    }
}
