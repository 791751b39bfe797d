/*
 * Lists the ways a transfer bill can originate: manual entry, automatic transfer, generation from
 * a basis, rounding adjustment, passive payment posting and the receipt posting centre. Each
 * constant holds the value string stored on the bill, plus a MultiLangEnumBridge that getName uses
 * to load the localized label on every call.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 单据来源类型
 */
public enum FcaTransSourceTypeEnum {
    MANUAL("manual", new MultiLangEnumBridge("手工创建", "FcaTransSourceTypeEnum_0", "tmc-fca-common")),
    AUTOTRAN("autotran", new MultiLangEnumBridge("自动划拨", "FcaTransSourceTypeEnum_1", "tmc-fca-common")),
    GENERATE("generate", new MultiLangEnumBridge("依据生成", "FcaTransSourceTypeEnum_2", "tmc-fca-common")),
    ROUNDINGAMOUNT("roundingamount", new MultiLangEnumBridge("舍入调整", "FcaTransSourceTypeEnum_3", "tmc-fca-common")),
    PAYPASSIVE("paypassive", new MultiLangEnumBridge("被动付款入账", "FcaTransSourceTypeEnum_4", "tmc-fca-common")),
    RECINITIATIVE("recinitiative", new MultiLangEnumBridge("收款入账中心", "FcaTransSourceTypeEnum_5", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaTransSourceTypeEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }
}
