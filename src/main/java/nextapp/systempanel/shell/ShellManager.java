/*
 * Keeps one pool of reusable InteractiveShell instances per ShellMode, so commands need not start
 * a new sh or su process each time. acquire hands out an idle shell or starts a new one. release
 * returns it, or closes it when dispose is set, and then closes idle shells older than
 * SystemPanel.INACTIVE_SHELL_POOL_TIMEOUT. Each acquire must be paired with one release of the
 * same shell.
 */
package nextapp.systempanel.shell;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nextapp.systempanel.SystemPanel;

public class ShellManager {

    private static class Pool {

        /**
         * Idle shells, taken from the end, so the most recently returned one is reused first.
         */
        private List<ShellContainer> available = new ArrayList<ShellContainer>();
        private List<ShellContainer> active = new ArrayList<ShellContainer>();
        private final ShellMode mode;

        private Pool(ShellMode mode) {
            this.mode = mode;
        }

        /**
         * lastUse is stamped on acquire as well; if a new shell fails to start, nothing is added
         * to active.
         */
        private synchronized InteractiveShell acquire(Context context) throws IOException {
            if (available.size() > 0) {
                ShellContainer sc = available.remove(available.size() - 1);
                active.add(sc);
                sc.lastUse = SystemClock.elapsedRealtime();
                return sc.sh;
            } else {
                ShellContainer sc = new ShellContainer(context, mode);
                active.add(sc);
                sc.lastUse = SystemClock.elapsedRealtime();
                return sc.sh;
            }
        }

        /**
         * Closes idle shells unused for longer than the timeout, in elapsedRealtime milliseconds.
         * For example, with a timeout of 60000 at time 500000, the threshold is 440000 and a shell
         * last used at 430000 is closed. This runs only from release.
         */
        private synchronized void prune(Context context) throws IOException {
            long threshold = SystemClock.elapsedRealtime() - SystemPanel.INACTIVE_SHELL_POOL_TIMEOUT;
            Iterator<ShellContainer> scIt = available.iterator();
            while (scIt.hasNext()) {
                ShellContainer sc = scIt.next();
                if (sc.lastUse < threshold) {
                    sc.sh.close();
                    scIt.remove();
                }
            }
        }

        /**
         * Finds the shell by equals. A shell not in active is closed, dropped from available if
         * listed there, and reported with an IOException.
         */
        private synchronized void release(Context context, InteractiveShell sh, boolean dispose) throws IOException {
            ShellContainer sc = null;
            for (ShellContainer test : active) {
                if (test.sh.equals(sh)) {
                    sc = test;
                    break;
                }
            }
            if (sc == null) {

                try {
                    sh.close();
                } finally {
                    for (ShellContainer test : available) {
                        if (test.sh.equals(sh)) {
                            sc = test;
                        }
                    }
                    if (sc != null) {
                        available.remove(sc);
                    }
                }

                throw new IOException("Internal error: Attempt to release shell that was not registered as active.");
            }
            active.remove(sc);
            if (dispose) {
                sh.close();
            } else {
                available.add(sc);
                sc.lastUse = SystemClock.elapsedRealtime();
            }

            prune(context);
        }

        @Override
        public String toString() {
            return "Available:" + available.size() + ", Active:" + active.size();
        }
    }

    private static class ShellContainer {

        private final InteractiveShell sh;
        private long lastUse;

        private ShellContainer(Context context, ShellMode mode) throws IOException {
            this.sh = new InteractiveShell(context, mode);
        }
    }

    private static final Pool userPool = new Pool(ShellMode.USER);
    private static final Pool rootPool = new Pool(ShellMode.ROOT);

    public static InteractiveShell acquire(Context context, ShellMode mode) throws IOException {
        return (mode == ShellMode.ROOT ? rootPool : userPool).acquire(context);
    }

    /**
     * The pool is chosen by the shell's own mode, so it returns to the pool it came from.
     */
    public static void release(Context context, InteractiveShell sh, boolean dispose) throws IOException {
        (sh.mode == ShellMode.ROOT ? rootPool : userPool).release(context, sh, dispose);
    }
}
