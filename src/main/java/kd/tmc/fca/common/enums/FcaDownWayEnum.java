/*
 * Lists the transfer-down ways: topping up to a fixed balance or sending a fixed quota.
 * AmtCalcHelper checks only for downquota and computes any other value as a top-up.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 下拨方式
 */
public enum FcaDownWayEnum {
    ISPOLISH("polish", new MultiLangEnumBridge("补足固定余额", "FcaDownWayEnum_0", "tmc-fca-common")),
    ISDOWNQUOTA("downquota", new MultiLangEnumBridge("按额度下拨", "FcaDownWayEnum_1", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaDownWayEnum(String value, MultiLangEnumBridge bridge) {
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
