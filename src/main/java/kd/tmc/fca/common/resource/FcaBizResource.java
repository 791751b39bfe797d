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
}
