// Stand-in for the TMC base library's kd.tmc.fbp.common.errorcode.TmcErrorCode.
package kd.tmc.fbp.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class TmcErrorCode {

    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String billNo) {
        return new ErrorCode("BILL_MUTEX_LOCK_WITH_NUMBER", String.format(ResManager.loadKDString("单据%s已被锁定，请稍后再试。",
                "TmcErrorCode_0", "tmc-fbp-common"), billNo));
    }
}
