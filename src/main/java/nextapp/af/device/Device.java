package nextapp.af.device;

import android.os.Environment;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Captures device traits once, at class load. The values never change for the life of the process.
 */
public class Device {
	public static enum CpuArchitecture {
		ARM,
		X86
	}
	
	private static boolean EXTERNAL_STORAGE_REMOVABLE;
	
	private static CpuArchitecture cpuArchitecture; 
	
	static {
		String arch = System.getProperty("os.arch");
		if (arch == null) {
			Log.w("SystemPanel", "System property \"os.arch\" not provided.  Assuming ARM.");
			cpuArchitecture = CpuArchitecture.ARM;
		} else {
			arch = (arch.toLowerCase().trim());
			if (arch.startsWith("arm")) {
				cpuArchitecture = CpuArchitecture.ARM;
			} else if (arch.startsWith("i") && arch.endsWith("86")) {
				cpuArchitecture = CpuArchitecture.X86;
			} else {
				Log.w("SystemPanel", "System property \"os.arch\" not successfully parsed: \"" + arch + "\", assuming ARM.");
				cpuArchitecture = CpuArchitecture.ARM;
			}
		}
		// Defaults to removable when the method is absent or the reflective call fails.
		boolean externalStorageRemovable = true;
		try {
			// Looked up reflectively so this class still loads where the method does not exist.
			// NoSuchMethodException is that expected case, so it is not logged.
			Method isExternalStorageRemovable = Environment.class.getMethod("isExternalStorageRemovable");
			externalStorageRemovable = (Boolean) isExternalStorageRemovable.invoke(null);
		} catch (SecurityException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		} catch (NoSuchMethodException ex) {
			// ignore
		} catch (IllegalArgumentException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		} catch (IllegalAccessException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		} catch (InvocationTargetException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		} catch (ClassCastException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		} catch (NullPointerException ex) {
			Log.w("SystemPanel", "Unexpected exception.", ex);
		}
		EXTERNAL_STORAGE_REMOVABLE = externalStorageRemovable;
	}
	
	/**
	 * Determines whether the external storage device is removable (such as an
	 * SD card) or internal (such as a built-in flash memory).
	 * 
	 * @return true if the external storage device is removable; false otherwise.
	 */
	public static boolean isExternalStorageRemovable() {
		return EXTERNAL_STORAGE_REMOVABLE;
	}
	
	/**
	 * Returns the CPU architecture derived from the "os.arch" system property.
	 * 
	 * @return a code for the CPU architecture the Android runtime is running on.
	 */
	public static CpuArchitecture getCpuArchitecture() {
		return cpuArchitecture;
	}
}
