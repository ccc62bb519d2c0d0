/*
 * Shows a transfer rate on a labeled line meter whose fill grows with the square root of the rate,
 * with the text given in Kbps or Mbps.
 */
package nextapp.systempanel.meter;

import android.content.Context;

import nextapp.af.util.StringUtil;

public class BandwidthMeter extends LabeledLineMeter {

    private int setValue = -1;

    public BandwidthMeter(Context context, boolean above) {
        super(context, above);
        setMaxValue(14480f);
    }

    public static float getFraction(int bytesPerSecond) {
        return (float) (10d * Math.sqrt(bytesPerSecond) / 14480d);
    }

    public void setBandwidth(int bytesPerSecond) {
        if (bytesPerSecond != setValue) {
            setValue = bytesPerSecond;
            // The fill uses a square-root scale: 1024 bytes/s gives 320, and the meter, whose max
            // is 14480, is full at 2,096,704 bytes/s.
            int val = (int) (10d * Math.sqrt(bytesPerSecond));
            // 131072 bytes/s is exactly 1 Mbps (131072 * 8 / 1024 / 1024), so the unit changes at
            // that rate.
            if (bytesPerSecond < 131072) {
                float unit = ((float) bytesPerSecond * 8f) / 1024f;
                setAll(val, StringUtil.formatDecimal1(unit), " Kbps");
            } else {
                float unit = ((float) bytesPerSecond * 8f) / 1024f / 1024f;
                setAll(val, StringUtil.formatDecimal1(unit), " Mbps");
            }
        }
    }

}
