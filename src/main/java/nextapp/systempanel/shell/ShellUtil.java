/*
 * Shell helpers: finding a busybox binary installed into app storage, and quoting strings for sh
 * command lines.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import nextapp.systempanel.SystemPanel;

public class ShellUtil {

	private static String busyboxPath = null;
	
	/**
	 * Synchronized and cached after the first success; a failed install is not cached, so the next
	 * call tries again.
	 */
	public static synchronized String getInternalBusyboxPath(Context context) throws ShellException {
		if (busyboxPath == null) {
			try {
				File file = ExecutableInstaller.install(context, "busybox");
				busyboxPath = file.getAbsolutePath();
			} catch (ExecutableInstaller.InstallationException ex) {
				Log.e(SystemPanel.LOG_TAG, "Error installing busybox inside FX /data directory.", ex);
				throw new ShellException(ShellException.Code.INTERNAL_ERROR, ex);
			}
		}
		return busyboxPath;
	}

	/**
	 * Wraps the text in double quotes and puts a backslash before the four characters still
	 * special inside them; for example a"b$c becomes "a\"b\$c". Spaces and single quotes stay
	 * literal.
	 */
	public static String quoteEscape(String source) {
    	StringBuilder out = new StringBuilder("\"");
    	CharacterIterator ci = new StringCharacterIterator(source);
    	
    	char ch = ci.first();
    	while (ch != CharacterIterator.DONE) {
    		switch (ch) {
    		case '"': case '\\': case '$': case '`':
    			out.append('\\');
    			break;
    		}
    		out.append(ch);
    		ch = ci.next();
    	}
    	out.append('"');
    	return out.toString();
	}
}
