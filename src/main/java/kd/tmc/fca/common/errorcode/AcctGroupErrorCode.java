/*
 * Builds account group validation error codes. Each instance method returns a fresh ErrorCode
 * whose message is loaded in the current language from the shared project resource at call time.
 * The methods read no instance state, so every instance gives the same results.
 */
package kd.tmc.fca.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 母子账户组错误码
 */
public class AcctGroupErrorCode {

    private static final String PROJECT = "tmc-fca-common";

    public ErrorCode SONENTEYS_ISNULL() {
        return new ErrorCode("SONENTEYS_ISNULL", ResManager.loadKDString("请至少录入一条子账户分录。", "AcctGroupErrorCode_0", PROJECT));
    }

    public ErrorCode COMPANY_ISDIFF() {
        return new ErrorCode("COMPANY_ISDIFF", ResManager.loadKDString("母子账户组的资金组织与母账号的资金组织不一致。", "AcctGroupErrorCode_1", PROJECT));
    }

    public ErrorCode SONACCT_ISNULL() {
        return new ErrorCode("SONACCT_ISNULL", ResManager.loadKDString("子账户银行账号不能为空。", "AcctGroupErrorCode_2", PROJECT));
    }

    /**
     * 消息为模板，%s 为子账户银行账号
     */
    public ErrorCode SONACCT_ISREPEAT() {
        // The message is returned with its placeholder still in place; no formatting happens here.
        return new ErrorCode("SONACCT_ISREPEAT", ResManager.loadKDString("子账户银行账号：%s 在母子账户组内重复。", "AcctGroupErrorCode_4", PROJECT));
    }

    public ErrorCode BATCHCONTENT_CANNOTNULL() {
        return new ErrorCode("BATCHCONTENT_CANNOTNULL", ResManager.loadKDString("批量录入的内容不能为空。", "AcctGroupErrorCode_5", PROJECT));
    }
}
