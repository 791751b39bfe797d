// Stand-in for the platform's kd.bos.kdtx.common.invoke.DtxBranch: one branch of a finished session.
package kd.bos.kdtx.common.invoke;

public class DtxBranch {

    private final DtxResponse dtxResponse;

    public DtxBranch(DtxResponse dtxResponse) {
        this.dtxResponse = dtxResponse;
    }

    public DtxResponse getDtxResponse() {
        return dtxResponse;
    }
}
