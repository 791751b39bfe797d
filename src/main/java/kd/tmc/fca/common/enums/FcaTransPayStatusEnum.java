package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细支付状态
 */
public enum FcaTransPayStatusEnum {
    INIT("init", "未付款", "FcaTransPayStatusEnum_0"),
    BEIPROC("beiproc", "银企处理中", "FcaTransPayStatusEnum_1"),
    PAYSUCCESS("paysuccess", "付款成功", "FcaTransPayStatusEnum_2"),
    PAYFAIL("payfail", "交易失败", "FcaTransPayStatusEnum_3");

    private final String value;
    private final String name;
    private final String resourceKey;

    FcaTransPayStatusEnum(String value, String name, String resourceKey) {
        this.value = value;
        this.name = name;
        this.resourceKey = resourceKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceKey, "tmc-fca-common");
    }
}
