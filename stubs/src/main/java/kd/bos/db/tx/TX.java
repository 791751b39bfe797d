// Stand-in for the platform's kd.bos.db.tx.TX: transactions of their own.
package kd.bos.db.tx;

import standin.Store;

public class TX {

    public static TXHandle requiresNew() {
        Store.requiresNew();
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return requiresNew();
    }
}
