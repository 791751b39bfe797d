package kd.tmc.fca.common.resource;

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
        return ResManager.loadKDString("子账户银行账号：%1$s 的银行类别与母账号的银行类别【%2$s】不一致，请确认。", "FcaBizResource_0", PROJECT);
    }

    /**
     * 模板：划拨金额为零的行号
     */
    public String getTipTransamtlot() {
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
}
