package nextapp.af;

import android.content.Context;
import android.os.Build;
import android.view.ViewConfiguration;

/**
 * Facts about the Android platform the framework is running on.
 */
public class AndroidEnvironment {

    /**
     * The API level of the running platform.
     */
    public static final int SDK = Build.VERSION.SDK_INT;

    /**
     * Determines whether the device has a hardware menu key.
     * 
     * @param context The context.
     * @return true if the device has a permanent menu key.
     */
    public static boolean hasPermanentMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }
}
