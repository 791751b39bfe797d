/*
 * Names the account group fields that can be batch-entered: transfer strategy, automatic
 * transfer-up scheme and automatic transfer-down scheme. Each carries its field key as the value
 * and a localized label fetched through MultiLangEnumBridge when getName is called.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 母子账户组批量录入字段
 */
public enum FcaBatchInputFieldEnum {
    TRANSTRATEGY("transtrategy", new MultiLangEnumBridge("划转策略", "FcaBatchInputFieldEnum_0", "tmc-fca-common")),
    AUTOTRANSUP("autotransup", new MultiLangEnumBridge("自动上划方案", "FcaBatchInputFieldEnum_1", "tmc-fca-common")),
    AUTOTRANSDOWN("autotransdown", new MultiLangEnumBridge("自动下拨方案", "FcaBatchInputFieldEnum_2", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaBatchInputFieldEnum(String value, MultiLangEnumBridge bridge) {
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
