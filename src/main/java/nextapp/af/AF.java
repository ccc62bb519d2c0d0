package nextapp.af;

/**
 * A super class for static members of the framework.
 */
public class AF {

    /**
     * A string construct that can be used to identify the source of
     * log messages during development.
     */
    public static final String LOG_TAG = "nextapp.af";
}
