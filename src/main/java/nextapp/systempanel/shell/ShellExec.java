/*
 * Runs one command in a new sh or su process that exits afterwards. start launches the shell and
 * writes the command line to its stdin; unless FLAG_WRITE_STDIN is set, it then closes stdin so
 * the shell exits after the command. Unless FLAG_REDIRECT_STDERR is set, a background thread
 * collects stderr into a buffer. Closing the stdin or stdout wrapper hands any collected stderr to
 * the StderrProcessor, and stop closes both and waits for the process.
 */
package nextapp.systempanel.shell;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import nextapp.systempanel.SystemPanel;

public class ShellExec {

    public static interface StderrProcessor {
        void process(String message) throws IOException;
    }

    /**
     * The closed flag makes repeated close a no-op, so this stream checks stderr at most once.
     */
    private class StdinStream extends FastFilterOutputStream {

        private boolean closed = false;

        private StdinStream(OutputStream out) {
            super(out);
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            super.close();
            checkStderr();
        }
    }

    /**
     * With the default processor, any collected stderr turns this close into an IOException.
     */
    private class StdoutStream extends FilterInputStream {

        private boolean closed = false;

        private StdoutStream(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            super.close();
            checkStderr();
        }
    }

    /**
     * Bit flags combined with |; a value of 3 sets both.
     */
    public static final int FLAG_REDIRECT_STDERR = 1;

    public static final int FLAG_WRITE_STDIN = 2;

    public static StderrProcessor IO_EXCEPTION_STDERR_PROCESSOR = new StderrProcessor() {
        public void process(String message) throws IOException {
            throw new IOException(message);
        }

    };

    /**
     * Returns stdout lines joined by '\n' with no trailing newline, e.g. "a\nb\n" gives "a\nb".
     * Closing the reader stops the process and throws if stderr had text.
     */
    public static CharSequence execCommand(ShellMode mode, String command) throws IOException {
        InputStream in = execReadStdout(mode, command, IO_EXCEPTION_STDERR_PROCESSOR);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in), 1024);
        try {
            StringBuilder out = new StringBuilder();
            String line;
            boolean firstLine = true;
            while ((line = reader.readLine()) != null) {
                if (firstLine) {
                    firstLine = false;
                } else {
                    out.append('\n');
                }
                out.append(line);
            }

            return out;
        } finally {
            reader.close();
        }
    }

    /**
     * Flags 0 keep stderr separate and close stdin after the command. The returned stream's close
     * runs the stderr check, and stop in the finally block waits for the process even when the
     * processor throws.
     */
    public static InputStream execReadStdout(ShellMode mode, String command, StderrProcessor stderrProcessor)
            throws IOException {
        final ShellExec shellExec = new ShellExec(mode, command, 0);
        shellExec.setStderrProcessor(stderrProcessor);
        shellExec.start();

        return new FilterInputStream(shellExec.getStdout()) {

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    shellExec.stop();
                }
            }
        };
    }

    private Process process;

    private ProcessBuilder builder;

    private String command;
    private boolean redirectErrorStream;
    private boolean writeToStdin;
    private OutputStream stdin;
    private InputStream stdout;
    private BufferedReader stderrReader;
    private StringBuffer stderrBuffer = new StringBuffer();

    private StderrProcessor stderrProcessor;

    /**
     * Reads stderr until EOF and joins lines with '\n'. StringBuffer is used because checkStderr
     * reads the buffer from another thread.
     */
    private Thread stderrLogger = new Thread() {

        @Override
        public void run() {
            try {

                boolean errorsWritten = false;
                try {
                    String line;
                    while ((line = stderrReader.readLine()) != null) {
                        if (errorsWritten) {
                            stderrBuffer.append('\n');
                        }
                        stderrBuffer.append(line);
                        errorsWritten = true;
                    }
                } catch (IOException ex) {
                    System.err.println("Error reading from stderr.");
                    ex.printStackTrace();
                }

            } finally {
                try {
                    stderrReader.close();
                } catch (IOException ex) {
                    System.err.println("Unable to close stderr.");
                    ex.printStackTrace();
                }
                stderrReader = null;
            }
        }
    };

    /**
     * Flags are decoded bit by bit; the private constructor leaves callers the static entry
     * points.
     */
    private ShellExec(ShellMode mode, String command, int flags) {
        this.command = command;
        this.redirectErrorStream = (flags & FLAG_REDIRECT_STDERR) != 0;
        this.writeToStdin = (flags & FLAG_WRITE_STDIN) != 0;
        builder = new ProcessBuilder(mode.shell);
        builder.redirectErrorStream(redirectErrorStream);
    }

    /**
     * With no processor, stderr text is only logged as a warning; otherwise the processor may
     * throw.
     */
    private void checkStderr() throws IOException {
        if (stderrBuffer.length() > 0) {
            if (stderrProcessor == null) {
                Log.w(SystemPanel.LOG_TAG, "ShellExec stderr output:\n" + stderrBuffer);
            } else {
                stderrProcessor.process(stderrBuffer.toString());
            }
        }
    }

    public OutputStream getStdin() {
        return stdin;
    }

    public InputStream getStdout() {
        return stdout;
    }

    public void setStderrProcessor(StderrProcessor stderrProcessor) {
        this.stderrProcessor = stderrProcessor;
    }

    /**
     * Must run once before getStdin or getStdout return anything. The command plus a newline is
     * written as bytes in the default charset.
     */
    public void start() throws IOException {
        process = builder.start();
        stdin = new StdinStream(process.getOutputStream());
        stdout = new StdoutStream(process.getInputStream());
        if (!redirectErrorStream) {
            stderrReader = new BufferedReader(new InputStreamReader(process.getErrorStream()), 1024);
            stderrLogger.start();
        }
        stdin.write((command + "\n").getBytes());
        stdin.flush();
        // Closing stdin at end of input lets the shell exit after the command; with
        // FLAG_WRITE_STDIN the caller keeps writing to getStdin.
        if (!writeToStdin) {
            stdin.close();
            stdin = null;
        }
    }

    /**
     * Tries to close both streams even if the first close fails, rethrowing the last failure; in
     * that case waitFor is skipped. An interrupted wait becomes an IOException.
     */
    public void stop() throws IOException {
        IOException failEx = null;
        try {
            if (stdin != null) {
                stdin.close();
                stdin = null;
            }
        } catch (IOException ex) {
            Log.w(SystemPanel.LOG_TAG, "Error closing stdin.", ex);
            failEx = ex;
        }
        try {
            if (stdout != null) {
                stdout.close();
                stdout = null;
            }
        } catch (IOException ex) {
            Log.w(SystemPanel.LOG_TAG, "Error closing stdout.", ex);
            failEx = ex;
        }
        if (failEx != null) {
            throw failEx;
        }

        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException("Interrupted.");
        }
    }
}
