/*
 * Keeps one long-lived sh or su process and runs commands through it one at a time. Each command
 * line is written to the shell's stdin with its stdout and stderr redirected into newly created
 * named pipes. execCommand opens the output pipe on a helper thread under a timeout and starts a
 * second thread that drains the error pipe into a buffer. It returns a stream whose close joins
 * that thread, passes any stderr text to a StderrProcessor and deletes both pipes. The
 * activeInputStream flag enforces call order: that stream must be closed before validateState lets
 * another command run.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;

import nextapp.af.util.ObjectReference;
import nextapp.systempanel.Settings;
import nextapp.systempanel.SystemPanel;

public class InteractiveShell {
	
	/**
	 * Receives the collected stderr text of a command; processStderr calls it only when that text
	 * has non-whitespace content.
	 */
	public static interface StderrProcessor {
		void process(String message) throws IOException;
	}
	
	/**
	 * Default processor: any stderr output becomes an IOException, so a command that writes to
	 * stderr fails even when its stdout was read in full.
	 */
	public static StderrProcessor IO_EXCEPTION_STDERR_PROCESSOR = new StderrProcessor() {
		public void process(String message) throws IOException {
			throw new IOException(message);
		}
	};

	/**
	 * Counter giving each shell the id shown in log messages.
	 */
	private static volatile long nextId = 0;
	
	/**
	 * Opens a file, usually a FIFO whose open blocks until a writer appears, on a separate thread
	 * so the caller can give up after timeout milliseconds. For example, with a timeout of 5000 a
	 * shell that never opens the pipe for writing makes this throw after about 5 s.
	 */
	private static InputStream openInputStream(final File file, final long timeout) throws IOException {
		long startTime = System.currentTimeMillis();

		final ObjectReference<IOException> exRef = new ObjectReference<IOException>();
		final ObjectReference<InputStream> inRef = new ObjectReference<InputStream>();
		Thread openThread = new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new FileInputStream(file);
					inRef.set(in);
				} catch (FileNotFoundException ex) {
					exRef.set(ex);
				}
			}
		});
		
		openThread.start();
		while (inRef.get() == null) {
			// A FileNotFoundException caught on the helper thread is rethrown here on the calling
			// thread.
			if (exRef.get() != null) {
				throw exRef.get();
			}
			try {
				// Polls in 1 ms steps; an interrupt of the calling thread ends the loop early.
				Thread.sleep(1);
			} catch (InterruptedException ex) {
				// Interrupted.
				break;
			}
			
			long duration = System.currentTimeMillis() - startTime;
			// Past the deadline the helper is interrupted and InteractiveShellException is thrown.
			// An interrupt does not end a blocked FIFO open: opening the pipe for reading and
			// writing does, so the helper ends.
			if (duration > timeout) {
				openThread.interrupt();
				new RandomAccessFile(file, "rw").close();
				throw new InteractiveShellException();
			}
		}
		
		return inRef.get();
	}
	
	/**
	 * IOException subtype thrown when the shell cannot be started or a pipe open times out,
	 * letting callers tell these cases apart from command errors; only this class can create it.
	 */
	public static class InteractiveShellException extends IOException {

		private static final long serialVersionUID = 1L;

		private InteractiveShellException() {
			super("Interactive Shell Error");
		}
	}
	
	private long id;
	public final ShellMode mode;
	private final Settings settings;
	private Process process;
	/**
	 * Null once close has run; validateState treats that as a closed shell.
	 */
	private BufferedWriter stdinWriter;
	private BufferedReader stdoutReader;
	/**
	 * True from when execCommand hands out an output stream until that stream is closed; while
	 * set, validateState rejects new commands.
	 */
	private boolean activeInputStream = false;
	private Context context;
	
    /**
     * Starts mode.shell, so sh or su. A start failure is rethrown as InteractiveShellException,
     * and the process streams are wrapped for writing commands and reading the shell's own output.
     */
    public InteractiveShell(Context context, ShellMode mode) throws IOException {
    	this.settings = Settings.get(context);
    	this.mode = mode;
    	this.context = context;
    	id = nextId++;
    	
    	ProcessBuilder builder = new ProcessBuilder(mode.shell);
    	// Merging stderr into stdout leaves the process with a single output stream, which
    	// getStdout exposes.
    	builder.redirectErrorStream(true);
    	
    	try {
    		process = builder.start();
    	} catch (IOException ex) {
    		throw (new InteractiveShellException());
    	}
        
        stdinWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        stdoutReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }
    
    /**
     * Kills the shell process at once; unlike close it leaves the writer and reader open.
     */
    public void abort() throws IOException {
    	process.destroy();
    }

    /**
     * Closing stdin ends the shell's input, then the call waits for the process to exit. A
     * watchdog thread destroys the process and interrupts the waiting thread if 3000 ms pass
     * first.
     */
    public void close() throws IOException {
    	if (stdinWriter != null) {
            stdinWriter.close();
            stdinWriter = null;
    	}
    	if (stdoutReader != null) {
    		stdoutReader.close();
    		stdoutReader = null;
    	}
    	
        // The watchdog needs this thread so it can interrupt the waitFor below.
        final Thread closeThread = Thread.currentThread();
        
        Thread waitThread = new Thread(new Runnable() {
        	public void run() {
        		try {
        			Thread.sleep(3000);
            		process.destroy();
            		closeThread.interrupt();
        		} catch (InterruptedException ex) {
        			// Expected if process returns before timeout.
        		}
        	}
        });
        waitThread.start();

        try {
            process.waitFor();
            // The process exited in time, so the watchdog is stopped before it can destroy the
            // process or interrupt this thread later.
            waitThread.interrupt();
        } catch (InterruptedException ex) {
            Log.d(SystemPanel.LOG_TAG, "Process timeout exceeded: destroying.");
        }
    }
    
    /**
     * A busybox path from settings wins; only when none is set is the internal copy used, which
     * may install it and throw ShellException.
     */
    public String getBusyBoxPath() throws ShellException {
    	String path = settings.getBusyboxPath();
    	if (path == null) {
    		path = ShellUtil.getInternalBusyboxPath(context);
    	}
    	return path;
    }

    Context getContext() {
    	return context;
    }
    
    /**
     * The shell's merged stdout and stderr; per-command output travels through pipes instead.
     */
    public BufferedReader getStdout() {
    	return stdoutReader;
    }
    
    /**
     * Sends stdout straight to a file path and stderr to a temporary pipe, e.g. cmd
     * 2>"…/Pipe_x">"/some/out". Reading that pipe on this thread means the call returns only once
     * the shell closes the pipe's write end when the command ends. Any stderr text then throws via
     * IO_EXCEPTION_STDERR_PROCESSOR.
     */
    public void execCommandWithOutputTarget(String command, String outputTargetPath) throws IOException {
    	validateState();

    	File errorPipeFile = PipeFactory.createPipe(context);
        try {

        	StringBuilder stdinCommand = new StringBuilder(command);
        	stdinCommand.append(" 2>");
        	stdinCommand.append(ShellUtil.quoteEscape(errorPipeFile.getAbsolutePath()));
            stdinCommand.append('>');
            stdinCommand.append(ShellUtil.quoteEscape(outputTargetPath));
            stdinCommand.append('\n');
            stdinWriter.write(stdinCommand.toString());
            stdinWriter.flush();
            
            StringBuffer errorBuffer = new StringBuffer();
            // Blocks first until the shell opens the pipe for writing, then until EOF.
            readErrorPipe(errorPipeFile, errorBuffer);
            processStderr(IO_EXCEPTION_STDERR_PROCESSOR, errorBuffer.toString());
        } finally {
	    	PipeFactory.destroyPipe(errorPipeFile);
        }
    }

    public InputStream execCommand(String command) throws IOException {
    	return execCommand(command, IO_EXCEPTION_STDERR_PROCESSOR);
    }
    
    public InputStream execCommand(String command, final StderrProcessor stderrProcessor) throws IOException {
    	// Rejected up front, because the processor is only called later, inside the returned
    	// stream's close.
    	if (stderrProcessor == null) {
    		throw new IllegalArgumentException("STDERR processor may not be null.");
    	}

    	validateState();

    	// Two new FIFOs per command, named uniquely by PipeFactory.
    	final File outputPipeFile = PipeFactory.createPipe(context);
        final File errorPipeFile = PipeFactory.createPipe(context);
        
        // Builds e.g. ls >"/…/Pipe_…_1" 2>"/…/Pipe_…_2". The paths are quoted by quoteEscape.
        StringBuilder stdinCommand = new StringBuilder(command);
        stdinCommand.append(" >");
        stdinCommand.append(ShellUtil.quoteEscape(outputPipeFile.getAbsolutePath()));
        stdinCommand.append(" 2>");
        stdinCommand.append(ShellUtil.quoteEscape(errorPipeFile.getAbsolutePath()));
        stdinCommand.append('\n');

        try {
            stdinWriter.write(stdinCommand.toString());
            stdinWriter.flush();
        } catch (IOException ex) {
            // Nothing owns the pipes yet when the write fails, so they are deleted here.
            PipeFactory.destroyPipe(outputPipeFile);
            PipeFactory.destroyPipe(errorPipeFile);
            throw ex;
        }
        
        final StringBuffer errorBuffer = new StringBuffer();
        
        // The shell opens the output pipe and then the error pipe, and each FIFO open blocks until
        // its other end is opened. The error pipe is therefore read on its own thread while this
        // thread opens the output pipe. Draining it concurrently also keeps the command from
        // stalling on a full error pipe.
        final Thread errorReaderThread = new Thread(new Runnable() {
			public void run() {
				readErrorPipe(errorPipeFile, errorBuffer);
			}
        });
        errorReaderThread.start();
        
        boolean complete = false;
        try {
	        // If the shell has not opened the output pipe within SystemPanel.SHELL_TIMEOUT ms,
	        // InteractiveShellException is thrown and the finally block cleans up.
	        InputStream preIn = openInputStream(outputPipeFile, SystemPanel.SHELL_TIMEOUT);
	        activeInputStream = true;
	
	        // The caller must close this stream: its close is what finishes the command, checks
	        // stderr and allows the next command.
	        InputStream in = new FilterInputStream(preIn) {
	
	        	public void close() throws IOException {
	        		try {
	        			super.close();
						try {
							// The error reader ends at EOF once the command's stderr is closed, so
							// joining it makes the buffer complete before it is checked.
							errorReaderThread.join();
						} catch (InterruptedException ignore) {
						}
						
						// Cleared before the processor runs, so a processor that throws still
						// leaves the shell usable for the next command.
						activeInputStream = false;
						
						processStderr(stderrProcessor, errorBuffer.toString());
					} finally {
						PipeFactory.destroyPipe(outputPipeFile);
						PipeFactory.destroyPipe(errorPipeFile);
					}
	        	}
	        };
	        complete = true;
	        return in;
        } finally {
        	// On success the returned stream owns the pipes. Here they are deleted only if opening
        	// failed, after the error pipe is opened for reading and writing so that the error
        	// reader's blocked open returns.
        	if (!complete) {
				new RandomAccessFile(errorPipeFile, "rw").close();
				PipeFactory.destroyPipe(outputPipeFile);
				PipeFactory.destroyPipe(errorPipeFile);
        	}
        }
    }

    public BufferedReader execCommandTextOutput(String command) throws IOException {
    	return execCommandTextOutput(command, IO_EXCEPTION_STDERR_PROCESSOR);
    }
    
    /**
     * Decodes the output with the platform default charset, since InputStreamReader is given none.
     */
    public BufferedReader execCommandTextOutput(String command, final StderrProcessor stderrProcessor) throws IOException {
    	InputStream in = execCommand(command, stderrProcessor);
    	return new BufferedReader(new InputStreamReader(in));
    }

    public String execCommandToString(String command) throws IOException {
    	return execCommandToString(command, IO_EXCEPTION_STDERR_PROCESSOR);
    }
    
    /**
     * Joins output lines with '\n' and no trailing newline, so output "a\nb\n" gives "a\nb".
     * Closing the reader triggers the stderr check, which can throw after all output was read.
     */
    public String execCommandToString(String command, final StderrProcessor stderrProcessor) throws IOException {
    	StringBuilder out = new StringBuilder();
    	
    	BufferedReader reader = execCommandTextOutput(command, stderrProcessor);
    	try {
    		String line;
    		boolean firstLine = true;
    		while (true) {
    			line = reader.readLine();
    			if (line == null) {
    				break;
    			}
    			if (firstLine) {
    				firstLine = false;
    			} else {
    				out.append('\n');
    			}
    			out.append(line);
    		}
    	} finally {
    		reader.close();
    	}
		return out.toString();
    }
    
    /**
     * Whitespace-only stderr is ignored; for example "\n" trims to empty.
     */
    private void processStderr(StderrProcessor stderrProcessor, String error) throws IOException {
		if (error.trim().length() > 0) {
			stderrProcessor.process(error);
		}
    }
    
    private void log(String message) {
    	Log.d(SystemPanel.LOG_TAG, "InteractiveShell (" + mode + ", #" + id + "): " + message);
    }
    
    /**
     * Opens the error FIFO, blocking until the shell opens it for writing, and appends lines until
     * EOF. IOExceptions are only logged, so a read failure just leaves the buffer shorter.
     */
    private void readErrorPipe(File errorPipeFile, StringBuffer errorBuffer) {
		BufferedReader errReader = null;
		try {
			errReader = new BufferedReader(new FileReader(errorPipeFile), 1024);
			String line;
			boolean firstLine = true;
			while ((line = errReader.readLine()) != null) {
				if (firstLine) {
					errorBuffer.append('\n');
				}
				errorBuffer.append(line);
			}
		} catch (IOException ex) {
			Log.w(SystemPanel.LOG_TAG, "Error encountered reading STDERR.", ex);
		} finally {
			if (errReader != null) {
				try {
					errReader.close();
				} catch (IOException ex) {
					Log.w(SystemPanel.LOG_TAG, "Error encountered reading STDERR.", ex);
				}
			}
		}
    }
    
    /**
     * Precondition for every command: the shell is not closed and the previous output stream was
     * closed.
     */
    private void validateState() throws IOException {
    	if (stdinWriter == null) {
    		throw new IOException("InteractiveShell closed.");
    	}
    	
    	if (activeInputStream) {
    		throw new IOException("STDOUT InputStream from previous command execution was not closed prior to current command execution attempt.");
    	}
    }
}
