package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据来源类型
 */
public enum FcaTransSourceTypeEnum {
    MANUAL("manual", "手工创建", "FcaTransSourceTypeEnum_0"),
    AUTOTRAN("autotran", "自动划拨", "FcaTransSourceTypeEnum_1"),
    GENERATE("generate", "依据生成", "FcaTransSourceTypeEnum_2"),
    ROUNDINGAMOUNT("roundingamount", "舍入调整", "FcaTransSourceTypeEnum_3"),
    PAYPASSIVE("paypassive", "被动付款入账", "FcaTransSourceTypeEnum_4"),
    RECINITIATIVE("recinitiative", "收款入账中心", "FcaTransSourceTypeEnum_5");

    private final String value;
    private final String name;
    private final String resourceKey;

    FcaTransSourceTypeEnum(String value, String name, String resourceKey) {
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
