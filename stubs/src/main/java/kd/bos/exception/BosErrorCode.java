/* Stand-in for the host platform: the platform's error codes the project names. */
package kd.bos.exception;

public final class BosErrorCode {

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");

    private BosErrorCode() {
    }
}
