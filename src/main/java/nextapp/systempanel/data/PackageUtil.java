/*
 * Reads a PackageInfo's first-install and last-update times through reflection. The fields are
 * looked up once in a static block, and only when the SDK level is 9 or higher; the getters return
 * 0 whenever a field was not found or cannot be read.
 */
package nextapp.systempanel.data;

import android.content.pm.PackageInfo;
import android.util.Log;

import java.lang.reflect.Field;

import nextapp.af.AndroidEnvironment;
import nextapp.systempanel.SystemPanel;

/**
 * <p>Reflective access to the install and update times of a
 * PackageInfo, which are only available from API level 9.</p>
 */
public class PackageUtil {
    private static final Field LAST_UPDATE_TIME;
    private static final Field FIRST_INSTALL_TIME;
    
    static {
        Field firstInstallTime = null;
        Field lastUpdateTime = null;
        // Below level 9 both fields stay null, so each getter skips reflection and returns 0.
        if (AndroidEnvironment.SDK >= 9) { // 2.3 and later
            try {
                firstInstallTime = PackageInfo.class.getField("firstInstallTime");
                lastUpdateTime = PackageInfo.class.getField("lastUpdateTime");
            } catch (NoSuchFieldException nsfe) {
                // One lookup can succeed while the next one fails, leaving only the first field
                // set.
                Log.e(SystemPanel.LOG_TAG, "Reflection error.", nsfe);
            }
        }
        
        // The final fields are assigned once from locals, so a failed lookup leaves null rather
        // than an unset value.
        FIRST_INSTALL_TIME = firstInstallTime;
        LAST_UPDATE_TIME = lastUpdateTime;
        
    }
    
    public static long getFirstInstallTime(PackageInfo pi) {
        
        long answer = 0;
        if (FIRST_INSTALL_TIME != null) {
            try {
                // Field.get boxes the primitive long field as a Long, which is why this cast and
                // unboxing are needed.
                answer = ((Long)FIRST_INSTALL_TIME.get(pi)).longValue();
            } catch (IllegalArgumentException iae) {
                Log.e(SystemPanel.LOG_TAG, "Reflection error.", iae);
            } catch (IllegalAccessException iae) {
                Log.e(SystemPanel.LOG_TAG, "Reflection error.", iae);
            }
        }
        
        return answer;
    }
    
    public static long getLastUpdateTime(PackageInfo pi) {
        long answer = 0;
        if (LAST_UPDATE_TIME != null) {
            try {
                answer = ((Long)LAST_UPDATE_TIME.get(pi)).longValue();
            } catch (IllegalArgumentException iae) {
                Log.e(SystemPanel.LOG_TAG, "Reflection error.", iae);
            } catch (IllegalAccessException iae) {
                Log.e(SystemPanel.LOG_TAG, "Reflection error.", iae);
            }
            
        }
        
        return answer;
    }
}
