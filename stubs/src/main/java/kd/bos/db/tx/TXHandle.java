// Stand-in for the platform's kd.bos.db.tx.TXHandle: an open transaction; close commits unless marked to roll back.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        Store.end(true);
    }
}
