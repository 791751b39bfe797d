/*
 * Supplies the transfer validation errors: each method returns a new ErrorCode that pairs a fixed
 * code with a message loaded by ResManager from key TransErrorCode_n in one resource project, so
 * the text follows the user's language. They are instance methods, so callers need an instance,
 * and every call builds a fresh ErrorCode.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 划拨错误码
 */
public class TransErrorCode {

    /**
     * Resource project for every message here; changing it changes where each key is looked up.
     */
    private static final String PROJECT = "tmc-fca-common";

    public ErrorCode COMMITBE_STATUS() {
        // The bank-link test expects this message when bill 8100, still in status A, is committed
        // to the bank.
        return new ErrorCode("COMMITBE_STATUS", ResManager.loadKDString("只有已审核的单据才能提交银企。", "TransErrorCode_0", PROJECT));
    }

    public ErrorCode AMT_MORETHANZERO() {
        return new ErrorCode("AMT_MORETHANZERO", ResManager.loadKDString("划拨金额必须大于零。", "TransErrorCode_1", PROJECT));
    }

    public ErrorCode EXISTNUMBER() {
        // The strategy test expects this message followed by MUSTWRITEUPQUOTAAMT's, each ending in
        // a newline, for a strategy that reuses number ST-1 and picks quota up with no quota
        // amount.
        return new ErrorCode("EXISTNUMBER", ResManager.loadKDString("编码已存在。", "TransErrorCode_2", PROJECT));
    }

    public ErrorCode MUSTWRITEUPANDDOWN() {
        return new ErrorCode("MUSTWRITEUPANDDOWN", ResManager.loadKDString("请至少选择上划或下拨。", "TransErrorCode_3", PROJECT));
    }

    public ErrorCode MUSTUPCOMPARE() {
        return new ErrorCode("MUSTUPCOMPARE", ResManager.loadKDString("最低上划金额不能小于上划取整单位。", "TransErrorCode_4", PROJECT));
    }

    public ErrorCode MUSTWRITEUPWAY() {
        return new ErrorCode("MUSTWRITEUPWAY", ResManager.loadKDString("请选择上划方式。", "TransErrorCode_5", PROJECT));
    }

    public ErrorCode MUSTWRITEUPQUOTAAMT() {
        return new ErrorCode("MUSTWRITEUPQUOTAAMT", ResManager.loadKDString("按额度上划时上划额度必须大于零。", "TransErrorCode_6", PROJECT));
    }

    public ErrorCode MUSTWRITETRANSUPSCALE() {
        return new ErrorCode("MUSTWRITETRANSUPSCALE", ResManager.loadKDString("按比例上划时上划比例不能为零。", "TransErrorCode_7", PROJECT));
    }

    public ErrorCode MUSTWRITESAFETYAMT() {
        return new ErrorCode("MUSTWRITESAFETYAMT", ResManager.loadKDString("保留安全余额上划时安全余额必须大于零。", "TransErrorCode_8", PROJECT));
    }

    public ErrorCode MUSTDOWNCOMPARE() {
        return new ErrorCode("MUSTDOWNCOMPARE", ResManager.loadKDString("最低下拨金额不能小于下拨取整单位。", "TransErrorCode_9", PROJECT));
    }

    public ErrorCode MUSTWRITEDOWNWAY() {
        return new ErrorCode("MUSTWRITEDOWNWAY", ResManager.loadKDString("请选择下拨方式。", "TransErrorCode_10", PROJECT));
    }

    public ErrorCode MUSTWRITEDOWNQUOTAAMT() {
        return new ErrorCode("MUSTWRITEDOWNQUOTAAMT", ResManager.loadKDString("按额度下拨时下拨额度必须大于零。", "TransErrorCode_11", PROJECT));
    }

    public ErrorCode MUSTWRITESOLIDBALANCE() {
        return new ErrorCode("MUSTWRITESOLIDBALANCE", ResManager.loadKDString("补足固定余额时固定余额必须大于零。", "TransErrorCode_12", PROJECT));
    }

    public ErrorCode BATCH_OP_ERROR() {
        return new ErrorCode("BATCH_OP_ERROR", ResManager.loadKDString("只能选择一条数据执行。", "TransErrorCode_13", PROJECT));
    }
}
