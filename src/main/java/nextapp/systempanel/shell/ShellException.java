package nextapp.systempanel.shell;

/**
 * A failure to prepare or run a shell.
 */
public class ShellException extends Exception {

    private static final long serialVersionUID = 1L;

    public static enum Code {
        INTERNAL_ERROR
    }

    public ShellException(Code code, Throwable cause) {
        super(code.toString(), cause);
    }
}
