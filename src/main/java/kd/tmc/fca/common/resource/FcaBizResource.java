/*
 * Supplies the fund-dispatch prompt texts through ResManager.loadKDString, each under a fixed
 * resource key of the tmc-fca-common project. Some methods return templates with placeholders for
 * the caller to fill, while getAutoRefAmtZero and the two log methods fill them here with
 * String.format. The instance methods and the static ones differ only in how they are called.
 */
package kd.tmc.fca.common.resource;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 资金调度业务提示文本
 */
public class FcaBizResource {

    private static final String PROJECT = "tmc-fca-common";

    /**
     * 模板：子账户银行账号、母账号的银行类别
     */
    public String getTipSonacctComfirm() {
        // Positional placeholders: %1$s takes the sub-account's bank account number and %2$s the
        // master account's bank category.
        return ResManager.loadKDString("子账户银行账号：%1$s 的银行类别与母账号的银行类别【%2$s】不一致，请确认。", "FcaBizResource_0", PROJECT);
    }

    /**
     * 模板：划拨金额为零的行号
     */
    public String getTipTransamtlot() {
        // The caller fills in the row number; for example, 3 gives the message for row 3.
        return ResManager.loadKDString("第%s行划拨金额不能为零。", "FcaBizResource_1", PROJECT);
    }

    public String getErrorSubstatus() {
        return ResManager.loadKDString("只有暂存状态的单据才能提交。", "FcaBizResource_2", PROJECT);
    }

    public String getTipApplysumamtNull() {
        return ResManager.loadKDString("申请金额合计必须大于零。", "FcaBizResource_3", PROJECT);
    }

    public String getErrorUpbillRalbill() {
        return ResManager.loadKDString("上划申请单已生成上划单，不能反审核。", "FcaBizResource_4", PROJECT);
    }

    public String getErrorDownbillRalbill() {
        return ResManager.loadKDString("下拨申请单已生成下拨单，不能反审核。", "FcaBizResource_5", PROJECT);
    }

    public static String getAutoUp() {
        return ResManager.loadKDString("自动上划", "FcaBizResource_6", PROJECT);
    }

    public static String getAutoDown() {
        return ResManager.loadKDString("自动下拨", "FcaBizResource_7", PROJECT);
    }

    public static String getAutoNoBeiDown() {
        return ResManager.loadKDString("母账户未开通银企，不能提交银企。", "FcaBizResource_8", PROJECT);
    }

    public static String getAutoNoBeiUp() {
        return ResManager.loadKDString("子账户未开通银企，不能提交银企。", "FcaBizResource_9", PROJECT);
    }

    public static String getAutoNoStrategy() {
        return ResManager.loadKDString("未设置划转策略。", "FcaBizResource_10", PROJECT);
    }

    public static String getAutoEnableStrategy() {
        return ResManager.loadKDString("划转策略未启用。", "FcaBizResource_11", PROJECT);
    }

    public static String getAutoSuccDown() {
        return ResManager.loadKDString("已生成下拨单明细。", "FcaBizResource_12", PROJECT);
    }

    public static String getAutoSuccUp() {
        return ResManager.loadKDString("已生成上划单明细。", "FcaBizResource_13", PROJECT);
    }

    public static String getAutoMasterAcctNormal() {
        return ResManager.loadKDString("母账户状态不正常。", "FcaBizResource_14", PROJECT);
    }

    public static String getAutoChildAcctNormal() {
        return ResManager.loadKDString("子账户状态不正常。", "FcaBizResource_15", PROJECT);
    }

    public static String getAutoNoGen() {
        // A template with one %s for the reason no transfer bill was generated, left for the
        // caller to fill.
        return ResManager.loadKDString("未生成划拨单：%s", "FcaBizResource_16", PROJECT);
    }

    public static String getAutoNoMultiple() {
        return ResManager.loadKDString("只能选择一条方案执行。", "FcaBizResource_17", PROJECT);
    }

    /**
     * @param refAmt 计算出的划转金额，可为空
     */
    public static String getAutoRefAmtZero(BigDecimal refAmt) {
        // A null amount prints as an empty string rather than null, and toPlainString avoids
        // exponent form, so 1E+3 prints as 1000.
        return String.format(ResManager.loadKDString("划转金额%s不大于零，不生成明细。", "FcaBizResource_18", PROJECT), refAmt == null ? "" : refAmt.toPlainString());
    }

    public String getAutoLogMain(int succCount, int failCount, String typeName) {
        // String.format receives the type name first, so %1$s is the type name and %2$d and %3$d
        // are the success and failure counts, whatever the parameter order; for example, 5, 1 and
        // a type name T give "T：成功5条，失败1条。".
        return String.format(ResManager.loadKDString("%1$s：成功%2$d条，失败%3$d条。", "FcaBizResource_19", PROJECT), typeName, succCount, failCount);
    }

    public String getAutoTransferLogMain(int succCount, int failCount, String typeName) {
        return String.format(ResManager.loadKDString("%1$s：生成调拨申请成功%2$d条，失败%3$d条。", "FcaBizResource_20", PROJECT), typeName, succCount, failCount);
    }
}
