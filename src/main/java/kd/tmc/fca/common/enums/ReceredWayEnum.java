/*
 * Offers two ways of identifying receipts and payments, manual assignment or by rule. Each pairs a
 * stored value string with a localized label that getName loads through MultiLangEnumBridge.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 收付款识别方式
 */
public enum ReceredWayEnum {
    HAND("hand", new MultiLangEnumBridge("手工指定", "ReceredWayEnum_0", "tmc-fca-common")),
    RULE("rule", new MultiLangEnumBridge("按规则", "ReceredWayEnum_1", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ReceredWayEnum(String value, MultiLangEnumBridge bridge) {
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
