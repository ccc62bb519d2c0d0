/*
 * Reads kernel facts from /proc: the uptime, converted to milliseconds on each call, and the
 * version line, read once and cached in a static field.
 */
package nextapp.systempanel.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Kernel {

    private static String version = null;

    private static final Pattern UNSIGNED_DECIMAL = Pattern.compile("(\\d+\\.?\\d*)");

    public static long getUpTime() {
        String v = FileFetch.firstLine("/proc/uptime");
        Matcher m = UNSIGNED_DECIMAL.matcher(v);
        long t;
        if (!m.find())  {
            t = 0;
        } else {
            // For "350.25 ..." the first number gives 350250 ms; a line with no number yields 0.
            double time = Double.parseDouble(m.group(1));
            t = (long) (1000d * time);
        }
        return t;
    }

    public static String getVersion() {
        if (version == null) {
            version = FileFetch.firstLine("/proc/version");
        }
        return version;
    }
}
