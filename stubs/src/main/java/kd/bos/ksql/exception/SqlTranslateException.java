/* Stand-in for the host platform: the checked exception of the KSQL translator. */
package kd.bos.ksql.exception;

public class SqlTranslateException extends Exception {

    private static final long serialVersionUID = 1L;

    public SqlTranslateException(String message) {
        super(message);
    }
}
