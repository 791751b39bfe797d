/*
 * Lists the transfer-up ways: fixed quota, percentage of balance, and balance above a safety
 * amount. AmtCalcHelper tests for upquota and scale and computes any other value as the balance
 * minus the safety amount.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 上划方式
 */
public enum FcaUpWayEnum {
    ISUPQUOTA("upquota", new MultiLangEnumBridge("按额度上划", "FcaUpWayEnum_0", "tmc-fca-common")),
    ISSCALE("scale", new MultiLangEnumBridge("按比例上划", "FcaUpWayEnum_1", "tmc-fca-common")),
    ISSAFETY("safety", new MultiLangEnumBridge("保留安全余额上划", "FcaUpWayEnum_2", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaUpWayEnum(String value, MultiLangEnumBridge bridge) {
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
