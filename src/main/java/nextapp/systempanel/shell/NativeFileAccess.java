/*
 * Gets file modification times and creates FIFOs through a native library when it loads. Otherwise
 * it falls back to java.io.File and a busybox mkfifo command run in a user shell.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import nextapp.systempanel.SystemPanel;

public class NativeFileAccess {

	/**
	 * Decided once, when the class loads.
	 */
	public static final boolean USE_NATIVE;
	
	static {
		boolean useNative;
		try {
			System.loadLibrary("native-file-access");
			useNative = true;
		} catch (UnsatisfiedLinkError ex) {
			Log.w(SystemPanel.LOG_TAG, "Unable to load native library for native file access: using Java File I/O.", ex);
			useNative = false;
		}
		USE_NATIVE = useNative;
	}
	
	public long getLastModified(Context context, String path) {
		if (USE_NATIVE) {
			int result = nativeGetLastModified(path);
			// The native call gives seconds as an int, with -1 kept as the failure marker; for
			// example 1000 s becomes 1000000 ms.
			return result == -1 ? -1 : result * 1000L;
		} else {
			long timestamp = new File(path).lastModified();
			// File.lastModified returns 0 for a missing file or an error, mapped to -1 to match
			// the native path.
			return timestamp == 0 ? -1 : timestamp;
		}
	}

	public void mkfifo(Context context, String path) throws IOException {
		if (USE_NATIVE) {
			nativeMkfifo(path);
		} else {
			// Quoting keeps a path with spaces or shell characters as one argument; ShellException
			// is rethrown as IOException.
			String escapedPipePath = ShellUtil.quoteEscape(path);
			try {
				ShellExec.execCommand(ShellMode.USER, ShellUtil.getInternalBusyboxPath(context) + " mkfifo " + escapedPipePath);
			} catch (ShellException ex) {
				throw new IOException(ex.toString());
			}
		}
	}

	private native int nativeGetLastModified(String path);

	private native int nativeMkfifo(String path);
}
