// Stand-in for the platform's kd.bos.db.tx.TXHandle: an open transaction; close commits unless marked to roll back,
// and leaving the last one runs the distributed transactions registered in it.
package kd.bos.db.tx;

import standin.Dtx;
import standin.Store;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
        Store.markRollback();
    }

    @Override
    public void close() {
        boolean committed = Store.end(true);
        if (!Store.inTransaction()) {
            Dtx.afterTransaction(committed);
        }
    }
}
