// Stand-in for the platform's kd.bos.kdtx.common.invoke.DtxGlobalResult: whether every branch of a session ran.
package kd.bos.kdtx.common.invoke;

public class DtxGlobalResult {

    private final boolean committed;

    public DtxGlobalResult(boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }
}
