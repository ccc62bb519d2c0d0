/*
 * Gathers CPU facts from procfs and sysfs. At class load it reads the boot time and the count of
 * per-core lines from /proc/stat, and the highest present core index from the present list. It
 * also creates one shared CpuUtilization and one CpuClockFrequency. calculateUsage refreshes both,
 * and a shared failure flag stops all later refreshes once any utilization read fails. getInfo
 * parses /proc/cpuinfo once into a cached map with lowercased keys, and getTemperature scales the
 * first sensor file found to tenths of a degree.
 */
package nextapp.systempanel.device;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nextapp.af.util.FileUtil;
import nextapp.systempanel.SystemPanel;

@SuppressLint("DefaultLocale")
public class Cpu {

    public static final String KEY_PROCESSOR = "processor";
    public static final String KEY_BOGOMIPS = "bogomips";
    public static final String KEY_FEATURES = "features";
    /**
     * Milliseconds per USER_HZ clock tick, so for example 250 ticks times 10 gives 2500 ms.
     */
    public static final int CPU_MS_PER_USER_HZ = 10;
    /**
     * Sentinel that getTemperature returns whenever no sensor, line, token or parseable number is
     * found.
     */
    public static final int NO_TEMPERATURE_DATA = Integer.MIN_VALUE;

    /**
     * The capture holds the digits after "btime", which /proc/stat gives as seconds since the Unix
     * epoch.
     */
    private static final Pattern BTIME = Pattern.compile("^btime\\s+(\\d+)");
    /**
     * Matches per-core lines such as "cpu0" or "cpu3"; the aggregate "cpu " line has no digit, so
     * it is not counted.
     */
    private static final Pattern CPU_N_LINE = Pattern.compile("^cpu\\d+", Pattern.CASE_INSENSITIVE);
    /**
     * Holds index lists such as "0-3" or "0,2-5".
     */
    private static final String SYSFS_CPU_PRESENT = "/sys/devices/system/cpu/present";

    // OMAP sensors, reported in thousandths of a degree.
    private static final String temperatureLocation_1000 = FileUtil.getFirstFile( 
          "/sys/devices/platform/omap/omap_temp_sensor.0/temperature",
          "/sys/devices/platform/omap/omap_i2c.1/i2c-1/1-0048/temp1_input");

    // Tegra sensors, reported in whole degrees; only probed when no OMAP sensor is present.
    private static final String temperatureLocation_1 = (temperatureLocation_1000 != null ? null :
          FileUtil.getFirstFile(
                "/sys/devices/platform/tegra-i2c.4/i2c-4/4-004c/temperature",
                "/sys/devices/virtual/thermal/thermal_zone1/temp"));

    private static final boolean temperatureAvailable = temperatureLocation_1000 != null || temperatureLocation_1 != null;

    /**
     * Stays 0 when the btime line is absent or /proc/stat cannot be read.
     */
    public static final long bootTime;
    public static final int cpuPresentCount;
    /**
     * Never below 1, taking the larger of the sysfs count and the /proc/stat line count.
     */
    public static final int cpuLineCount;
    /**
     * Set by the static block and by calculateUsage, and never reset, so one failure disables
     * utilization and frequency refreshes for the process.
     */
    private static boolean cpuReadFailed = false;

    /**
     * Filled lazily by getInfo and then reused.
     */
    private static Map<String,String> cpuInfo;

    private static final File PROC_CPUINFO = new File("/proc/cpuinfo");
    private static final File PROC_STAT = new File("/proc/stat");

    public static final CpuUtilization utilization;
    public static final CpuClockFrequency clockFrequency;

    static {
        long determinedBootTime = 0L;
        int cpuNLineCount = 0;
        int cpuPresentMax = 0;

        try {
            // On this path the boot time and line count stay 0, but the present-list parse below
            // still runs.
            if(!PROC_STAT.canRead() || !PROC_STAT.exists()) {
                failCpuRead(null);
            } else {
                List<String> statLines = new ArrayList<String>();
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(PROC_STAT), 132);

                    for(;;) {
                        String line = reader.readLine();
                        if(line == null) {
                            break;
                        }

                        statLines.add(line);
                    }
                    reader.close();
                } catch (IOException ex) {
                    // Lines read before the exception stay in statLines and are still parsed
                    // below.
                    failCpuRead(null);
                }

                // Core lines are tested first and skip the btime test through continue.
                for(String line : statLines) {
                    Matcher m = CPU_N_LINE.matcher(line);
                    if(m.find()) {
                        cpuNLineCount++;
                        continue;
                    }
                    m = BTIME.matcher(line);
                    if(m.find()) {
                        determinedBootTime = Long.parseLong(m.group(1));
                    }
                }
            }

            // If this returns null, the StringTokenizer constructor throws NullPointerException,
            // which the outer catch turns into a failed read.
            String cpuPresent = FileFetch.firstLine(SYSFS_CPU_PRESENT);
            // Splitting on commas and dashes reduces ranges to their endpoints, and the largest
            // endpoint is the highest index: "0-3" gives tokens 0 and 3, so the max is 3 and
            // cpuPresentCount is 4.
            StringTokenizer st = new StringTokenizer(cpuPresent, ",-");
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                try {
                    int c = Integer.parseInt(token);
                    if(c > cpuPresentMax) {
                        cpuPresentMax = c;
                    }
                } catch (NumberFormatException ex) { }
            }
        } catch(RuntimeException ex) {
            // Keeps unexpected runtime failures from escaping static initialization.
            failCpuRead(null);
        }

        bootTime = determinedBootTime;
        cpuPresentCount = cpuPresentMax + 1;
        // For example, present "0-3" with only two cpuN lines in /proc/stat (offline cores) still
        // gives 4.
        cpuLineCount = Math.max(1, Math.max(cpuPresentCount, cpuNLineCount));

        utilization = new CpuUtilization();
        clockFrequency = new CpuClockFrequency();
    }

    private static void fail(String message, Exception e) {
        if(message == null) {
            message = "CPU monitoring failure.";
        }

        if (e == null) {
            Log.w(SystemPanel.LOG_TAG, message);
        } else {
            Log.w(SystemPanel.LOG_TAG, message, e);
        }
    }

    private static void failCpuRead(Exception e) {
        cpuReadFailed = true;
        fail("CPU read failed, canceling future reads.", e);
    }

    /**
     * Utilization is updated first; if it fails, the flag is set but the clock is still updated on
     * this call, and every later call returns at once.
     */
    public static void calculateUsage(boolean includePerCore) {
        if(cpuReadFailed) {
            return;
        }
        boolean success = utilization.update(includePerCore);
        if(!success) {
            failCpuRead(null);
        }

        clockFrequency.update();
    }

    /**
     * Duplicate keys keep the last value, so on multi-core devices "processor" holds the final
     * core's index. For example, "BogoMIPS\t: 38.40" becomes key "bogomips" with value "38.40",
     * matching KEY_BOGOMIPS.
     */
    public static Map<String,String> getInfo() {
        if (cpuInfo == null) {

            Map<String,String> ci = new HashMap<String, String>();

            BufferedReader reader = null;
            try {
                try {
                    reader = new BufferedReader(new FileReader(PROC_CPUINFO), 256);
                    for(;;) {
                        String line = reader.readLine();
                        if(line == null) {
                            break;
                        }

                        // Only the first colon splits the line, so values that contain colons stay
                        // whole.
                        int p = line.indexOf(":");
                        if(p == -1) {
                            continue;
                        }

                        String key = line.substring(0, p).trim().toLowerCase();
                        String value = line.substring(p + 1).trim();
                        ci.put(key, value);
                    }
                } catch (IOException ex) {
                    fail(null, ex);
                }
            } catch (RuntimeException ex) {
                fail(null, ex);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ex) {
                        fail(null, ex);
                    }
                }
            }

            // A partial map is cached even after an error, so the file is never read again.
            cpuInfo = Collections.unmodifiableMap(ci);
        }

        return cpuInfo;
    }

    public static int getTemperature() {
        if(!temperatureAvailable) {
            return NO_TEMPERATURE_DATA;
        }

        // OMAP readings are in thousandths of a degree and Tegra readings in whole degrees, hence
        // the two divisors.
        float divisor = (temperatureLocation_1000 == null ? 1.0F : 1000.0F);
        String temperatureLocation = (temperatureLocation_1000 == null ? temperatureLocation_1 :
              temperatureLocation_1000);

        String s = FileFetch.firstLine(temperatureLocation);
        if(s == null) {
            return NO_TEMPERATURE_DATA;
        }

        // Only the first space-separated token is used, so any trailing text is ignored.
        StringTokenizer st = new StringTokenizer(s, " ");
        if(!st.hasMoreTokens()) {
            return NO_TEMPERATURE_DATA;
        }

        s = st.nextToken();

        int decicelcius = Cpu.NO_TEMPERATURE_DATA;
        try {
           // For example, OMAP "45678" gives 456780 / 1000.0 = 456.78, truncated to 456. Tegra
           // "45" gives 450, and "45.5" takes the float branch and gives 455.
           if (s.indexOf('.') != -1) {
              float degreesCelsius = Float.parseFloat(s);
              decicelcius = (int) ((10 * degreesCelsius) / divisor);
           } else {
              int degreesCelsius = Integer.parseInt(s);
              decicelcius = (int) (degreesCelsius * 10 / divisor);
           }
        } catch (NumberFormatException ex) {
           return Cpu.NO_TEMPERATURE_DATA;
        }

        return decicelcius;
    }
}
