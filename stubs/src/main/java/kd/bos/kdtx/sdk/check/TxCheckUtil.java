// Stand-in for the platform's kd.bos.kdtx.sdk.check.TxCheckUtil: which business ids still have branches that did
// not finish (recorded in the store by standin.Dtx).
package kd.bos.kdtx.sdk.check;

import java.util.List;

import standin.Dtx;

public class TxCheckUtil {

    public static List<String> loadUnfinishedTx(List<String> businessIds) {
        return Dtx.unfinished(businessIds);
    }
}
