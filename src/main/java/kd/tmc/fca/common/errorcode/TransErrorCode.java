package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 划拨错误码
 */
public class TransErrorCode {

    private static final String PROJECT = "tmc-fca-common";

    public ErrorCode COMMITBE_STATUS() {
        return new ErrorCode("COMMITBE_STATUS", ResManager.loadKDString("只有已审核的单据才能提交银企。", "TransErrorCode_0", PROJECT));
    }

    public ErrorCode AMT_MORETHANZERO() {
        return new ErrorCode("AMT_MORETHANZERO", ResManager.loadKDString("划拨金额不能小于零。", "TransErrorCode_1", PROJECT));
    }
}
