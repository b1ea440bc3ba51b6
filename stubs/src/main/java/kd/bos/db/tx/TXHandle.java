/* Stand-in for the host platform: a handle on the thread's transaction; close commits or rolls back. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final TX tx;
    private final TXHandle suspended;

    TXHandle(TX tx, TXHandle suspended) {
        this.tx = tx;
        this.suspended = suspended;
    }

    TX tx() {
        return tx;
    }

    public void markRollback() {
        tx.markRollback();
    }

    @Override
    public void close() {
        TX.end(this, suspended);
    }
}
