package nextapp.af.device;

import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import nextapp.af.AF;

/**
 * Reflective access to a vendor environment class that only some devices provide. This class is
 * never instantiated.
 */
public class MotorolaDevice {
	private static final File externalAltStorageDirectory;
	private static final boolean supported;
	
	static {
		boolean _supported = false;
		File _externalAltStorageDirectory = null;
		try {
			// ClassNotFoundException is the normal outcome on other devices, so it is ignored
			// without logging.
			Class<?> motoEnvclass = Class.forName("com.motorola.android.storage.MotoEnvironment");
			Method getExternalAltStorageDirectory = motoEnvclass.getMethod("getExternalAltStorageDirectory");
			_externalAltStorageDirectory = (File) getExternalAltStorageDirectory.invoke(null);
			// Set only after the call returns. Any failure leaves supported false and the
			// directory null. A null return still counts as supported.
			_supported = true;
		} catch (ClassNotFoundException ex) {
			// ignore
		} catch (SecurityException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		} catch (NoSuchMethodException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		} catch (IllegalArgumentException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		} catch (IllegalAccessException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		} catch (InvocationTargetException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		} catch (ClassCastException ex) {
			Log.w(AF.LOG_TAG, "Not expected.", ex);
		}
		
		// Assigned through locals because a static final field cannot be set inside the try.
		supported = _supported;
		externalAltStorageDirectory = _externalAltStorageDirectory;
	}
	
	/**
	 * Determines if the Motorola MotoEnvironment interface is available for use.
	 * 
	 * @return True if the supplemental <code>Environment</code> methods are present
	 *         for this device.  Even if <code>MotorolaDevice.isSupported()</code>
	 *         is <b>true</b>, accessor methods on the <code>Environment</code> class
	 *         might return <b>null</b> depending on system configuration.
	 */
	public static boolean isSupported() {
	    return supported;
	}
	
	/**
	 * Returns the alternate external storage directory reported by
	 * <code>MotoEnvironment</code>.
	 * 
	 * @return A File reference to the alternate storage directory, or <b>null</b>
	 *         if unavailable.
	 */
	public static File getExternalAltStorageDirectory() {
	    return externalAltStorageDirectory;
	}
	
	private MotorolaDevice() {
	    
	}
}
