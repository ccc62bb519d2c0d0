/*
 * Formats numbers, temperatures, memory sizes, durations, dates and collections into short display
 * strings. Duration output is built by formatHMS, which formatDHMS extends with a day count and
 * formatDateTimeAbsoluteAndRelative uses for elapsed time. Date and time output follows the
 * context's locale and its 12- or 24-hour setting.
 */
package nextapp.af.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Collection;
import java.util.Date;

import nextapp.systempanel.R;

public class StringUtil {

    public static CharSequence formatTemperature1(float celsius, boolean fahrenheit) {
        float temperature = celsius;
        if (fahrenheit) {
            // For example, 25°C becomes 25 * 9 / 5 + 32 = 77, shown as "77.0°F".
            temperature = (celsius * 9.0f / 5.0f) + 32.0f;
        }
        return formatDecimal1(temperature) + (fahrenheit ? "\u00B0F" : "\u00B0C");
    }

    public static CharSequence formatDecimal0(float value) {
        return Long.toString(Math.round(value));
    }
    
    public static CharSequence formatDecimal1(float value) {
        // Rounds to tenths, then prints the whole and tenth digits as magnitudes. The sign is
        // added separately because -0.06 gives value10 = -1, whose whole part, -1 / 10, is 0 and
        // carries no sign; the result is "-0.1".
        long value10 = Math.round(value * 10);
        return (value10 < 0 ? "-" : "") + Math.abs(value10 / 10) + "." + Math.abs(value10 % 10);
    }
    
    public static CharSequence formatDateTime(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getMediumDateFormat(context).format(date) + " " +  DateFormat.getTimeFormat(context).format(date);
    }
    
    public static CharSequence formatDate(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.getMediumDateFormat(context).format(date);
    }
    
    public static CharSequence formatDateTimeAbsoluteAndRelative(Context context, long time, boolean multiline) {
        long now = System.currentTimeMillis();
        // Long.MIN_VALUE is treated as no time and shown as "--".
        if (time == Long.MIN_VALUE) {
            return "--";
        }
        Date date = new Date(time);
        CharSequence absolute = DateFormat.getMediumDateFormat(context).format(date) + " " +  DateFormat.getTimeFormat(context).format(date);
        CharSequence relative;
        // A time in the future has no elapsed duration, so "???" is shown in place of the relative
        // part.
        if (time > now) {
            relative = "???";
        } else {
            // The elapsed milliseconds become whole seconds and are cast to int before formatting.
            relative = formatDHMS((int) ((now - time) / 1000), false);
        }
        // The chosen format string receives the absolute text as its first argument and the
        // relative text as its second.
        return context.getString(multiline ? R.string.format_time_relative_and_absolute_newline : R.string.format_time_relative_and_absolute, absolute, relative);
    }
    
    public static CharSequence formatMemory(long memory) {
        // Values of 1000 or more are divided by 1024 and given an M suffix, so 1536 gives "1.5M".
        // Smaller values keep a K suffix, so 512 gives "512.0K".
        if (memory >= 1000) {
            return formatDecimal1(memory / 1024.0f) + "M"; 
        } else {
            return formatDecimal1(memory) + "K";
        }
    }
    
    public static CharSequence formatTimeH(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        return format24hr ? DateFormat.format("k:00", date) : DateFormat.format("haa", date);
    }
    
    public static CharSequence formatTimeHM(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        return format24hr ? DateFormat.format("k:mm", date) : DateFormat.format("h:mmaa", date);
    }
    
    public static CharSequence formatDateTimeDH(Context context, long time) {
        Date date = new Date(time);
        boolean format24hr = DateFormat.is24HourFormat(context);
        return format24hr ? DateFormat.format("E k:00", date) : DateFormat.format("E haa", date);
    }
    
    public static CharSequence formatDateD(Context context, long time) {
        Date date = new Date(time);
        return DateFormat.format("E", date);
    }
    
    public static CharSequence formatDHMS(int time, boolean display0) {
        if (time == 0 && display0) {
            return "0s";
        }
        
        // For example, 90061 seconds is 1 day plus 3661 seconds, giving "1d 1h 1m 1s". The
        // remainder is formatted without the zero case, so an exact number of days shows no "0s".
        if (time >= 60 * 60 * 24) {
            return (time / (60 * 60 * 24)) + "d " + formatHMS(time % (60 * 60 * 24), false);
        }
        
        return formatHMS(time, false);
    } 
    
    /**
     * Builds hours, minutes and seconds from a count of seconds, so 3725 gives "1h 2m 5s". Hours
     * appear only from 3600 up and minutes only from 60 up, and zero seconds are left out. A time
     * of 0 returns "0s" only when display0 is set, and an empty string otherwise.
     */
    public static CharSequence formatHMS(int time, boolean display0) {
        if (time == 0 && display0) {
            return "0s";
        }
        
        StringBuffer out = new StringBuffer();
        
        if (time >= 60) {
            if (time >= 60 * 60) {
                out.append(time / (60 * 60));
                out.append("h ");
            }
            out.append((time / 60) % 60);
            out.append("m ");
        }
        
        if ((time % 60) > 0) {
            out.append(time % 60);
            out.append("s");
        }
        
        return out.toString();
    }
    
    /**
     * Puts the delimiter between elements only, never before the first one. An empty collection
     * gives an empty string, and each element is appended through its string form.
     */
    public static CharSequence join(Collection<?> col, String delim) {
        StringBuffer out = new StringBuffer();
        boolean first = true;
        for (Object o: col) {
            if (first) {
                first = false;
            } else {
                out.append(delim);
            }
            out.append(o);
        }
        return out.toString();
    }
}
