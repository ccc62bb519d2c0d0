/*
 * Creates and deletes the named pipes (FIFOs) that carry shell command output, all in one private
 * app data directory. createPipe names each pipe from the current time plus a process-wide
 * counter. initContext empties the directory so pipes left by an earlier run are removed.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import nextapp.systempanel.SystemPanel;

public class PipeFactory {

	public static void initContext(Context context) {
		destroyAllPipes(context);
	}
	
	/**
	 * Keeps names unique within the process even for two pipes made in the same millisecond, e.g.
	 * Pipe_T_1 and Pipe_T_2.
	 */
	private static final AtomicLong nextPipeId = new AtomicLong();
	
	public static File createPipe(Context context) throws IOException {
		File pipeDir = context.getDir(SystemPanel.DATA_DIR_PIPE_STORE, Context.MODE_PRIVATE);
		pipeDir.mkdirs();
		
		long pipeId = nextPipeId.incrementAndGet();
		File pipeFile = new File(pipeDir, "Pipe_" + System.currentTimeMillis() + "_" + pipeId);
		
		NativeFileAccess nfa = new NativeFileAccess();
		nfa.mkfifo(context, pipeFile.getAbsolutePath());
        
        return pipeFile;
	}
	
	/**
	 * A failed delete is only logged, never thrown.
	 */
	public static void destroyPipe(File pipeFile) {
		boolean deleted = pipeFile.delete();
		if (!deleted) {
			Log.w(SystemPanel.LOG_TAG, "Unable to delete named pipe: " + pipeFile.getAbsolutePath());
		}
	}

	public static void destroyAllPipes(Context context) {
		File pipeDir = context.getDir(SystemPanel.DATA_DIR_PIPE_STORE, Context.MODE_PRIVATE);
		if (!pipeDir.exists()) {
			return;
		}
		
		File[] pipeFiles = pipeDir.listFiles();
		// listFiles returns null on an I/O error, which is treated like an empty directory.
		if (pipeFiles == null) {
			return;
		}
		
		for (File pipeFile : pipeFiles) {
			boolean deleted = pipeFile.delete();
			if (!deleted) {
				Log.w(SystemPanel.LOG_TAG, "Unable to delete named pipe: " + pipeFile.getAbsolutePath());
			}
		}
	}
}
