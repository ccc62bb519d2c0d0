/*
 * Checked exception that carries another exception as its cause.
 */
package nextapp.systempanel.record;

public class DataException extends Exception {

    public DataException(Exception ex) {
        super(ex);
    }
}
