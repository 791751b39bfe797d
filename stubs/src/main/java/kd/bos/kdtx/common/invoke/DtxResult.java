// Stand-in for the platform's kd.bos.kdtx.common.invoke.DtxResult: what a session's callback is handed.
package kd.bos.kdtx.common.invoke;

import java.util.List;

public class DtxResult {

    private final DtxGlobalResult dtxGlobalResult;
    private final List<DtxBranch> branchList;

    public DtxResult(DtxGlobalResult dtxGlobalResult, List<DtxBranch> branchList) {
        this.dtxGlobalResult = dtxGlobalResult;
        this.branchList = branchList;
    }

    public DtxGlobalResult getDtxGlobalResult() {
        return dtxGlobalResult;
    }

    public List<DtxBranch> getBranchList() {
        return branchList;
    }
}
