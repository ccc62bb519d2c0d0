/*
 * Reads power-supply state from the Linux sysfs files under /sys/class/power_supply through
 * FileFetch, and returns "Not Available", null, 0 or false when a value can't be read. Battery
 * charge is taken from capacity and cross-checked against charge_counter when that file is
 * present. The overloaded variant then reconciles that result with a caller-supplied estimate. The
 * only state is the charge_counter existence flag, which is set once when the class loads.
 */
package nextapp.systempanel.device;

import java.io.File;

/**
 * Provides information about the power supply of the device.
 */
public class Power {
    private static final String NOT_AVAILABLE = "Not Available";

    private static final String POWER_AC_BASE = "/sys/class/power_supply/ac/";
    
    private static final String POWER_AC_ONLINE = POWER_AC_BASE + "online";
    
    private static final String POWER_BATTERY_BASE = "/sys/class/power_supply/battery/";

    private static final String POWER_BATTERY_CAPACITY = POWER_BATTERY_BASE + "capacity";

    private static final String POWER_BATTERY_CHARGE_COUNTER = POWER_BATTERY_BASE + "charge_counter";

    private static final String POWER_BATTERY_HEALTH = POWER_BATTERY_BASE + "health";

    private static final String POWER_BATTERY_TECHNOLOGY = POWER_BATTERY_BASE + "technology";

    private static final String POWER_BATTERY_TEMP = POWER_BATTERY_BASE + "temp";

    private static final String POWER_BATTERY_TEMP2 = POWER_BATTERY_BASE + "batt_temp";

    private static final String POWER_USB_BASE = "/sys/class/power_supply/usb/";

    /**
     * This is checked once, when the class is initialised, so a charge_counter file that appears
     * later is never consulted.
     */
    private static final boolean POWER_BATTERY_CHARGE_COUNTER_EXISTS = new File(POWER_BATTERY_CHARGE_COUNTER).exists();
    
    private static final String POWER_USB_ONLINE = POWER_USB_BASE + "online";
    
    /**
     * Returns the status of the battery (such as "good").
     */
    public static String getBatteryHealth() {
        String health = FileFetch.firstLine(POWER_BATTERY_HEALTH);
        if (health == null) { health = NOT_AVAILABLE; }
        return health;
    }

    /**
     * Returns the technology of the battery.
     */
    public static String getBatteryTechnology() {
        String technology = FileFetch.firstLine(POWER_BATTERY_TECHNOLOGY);
        if (technology == null) { technology = NOT_AVAILABLE; }
        return technology;
    }
    
    /**
     * Returns the temperature of the battery.
     */
    public static Float getBatteryTemp() {
        String temp = FileFetch.firstLine(POWER_BATTERY_TEMP);
        // If the temp file yields nothing, batt_temp is tried before giving up with null.
        if (temp == null) {
            temp = FileFetch.firstLine(POWER_BATTERY_TEMP2);
            if (temp == null) {
                return null;
            }
        }

        try {
            // The raw value is divided by ten, so for example "315" becomes 31.5.
            return Float.parseFloat(temp) / 10f;
        } catch (NumberFormatException nfe) {
            return null;
        }
    }
    
    /**
     * Returns the battery charge, on a scale of 0 to 100.
     */
    public static int getBatteryCharge() {
        int batteryCharge = FileFetch.firstLineInteger(POWER_BATTERY_CAPACITY, 0);
        if (POWER_BATTERY_CHARGE_COUNTER_EXISTS) {
            int chargeCounter = FileFetch.firstLineInteger(POWER_BATTERY_CHARGE_COUNTER, 0);
            // A capacity outside 1..100 defers to the counter without range-checking it, so
            // capacity 0 and counter 57 gives 57.
            if (batteryCharge <= 0 || batteryCharge > 100) {
                return chargeCounter;
            }
            if (chargeCounter <= 0 || chargeCounter > 100) {
                return batteryCharge;
            }
            // For example, capacity 50 and counter 55 returns 55, while capacity 50 and counter 70
            // falls through to return 50.
            if (Math.abs(chargeCounter - batteryCharge) < 10) {
                // Just trust charge counter, if it agrees with capacity within 10%.
                return chargeCounter;
            }
        }
        return batteryCharge;
    }
    
    public static int getBatteryCharge(int intentChargeEstimate) {
        int batteryCharge = getBatteryCharge();
        // An estimate outside 1..100 is ignored.
        if (intentChargeEstimate <= 0 || intentChargeEstimate > 100) {
            return batteryCharge;
        }
        
        // For example, a reading of 40 with an estimate of 52 returns 52, while an estimate of 45
        // keeps 40.
        if (Math.abs(batteryCharge - intentChargeEstimate) >= 10) {
            // If values too far apart, use intent charge.
            return intentChargeEstimate;
        }
        
        return batteryCharge;
    }
    
    public static boolean isACOnline() {
        // Returns false when the file can't be read.
        return FileFetch.firstLineBoolean(POWER_AC_ONLINE, false);
    }
    
    public static boolean isUSBOnline() {
        return FileFetch.firstLineBoolean(POWER_USB_ONLINE, false);
    }
}
