/*
 * Lists the detail states: normal, sent back, discarded and deleted. Each maps a stored value
 * string to a localized label. getValue gives the string that is stored and compared, and getName
 * gives the text ResManager resolves at call time.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 明细状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal", new MultiLangEnumBridge("正常", "FcaTransDetailStatusEnum_0", "tmc-fca-common")),
    BACK("back", new MultiLangEnumBridge("被打回", "FcaTransDetailStatusEnum_1", "tmc-fca-common")),
    DISCARD("discard", new MultiLangEnumBridge("已废弃", "FcaTransDetailStatusEnum_2", "tmc-fca-common")),
    DELETE("delete", new MultiLangEnumBridge("已删除", "FcaTransDetailStatusEnum_3", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaTransDetailStatusEnum(String value, MultiLangEnumBridge bridge) {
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
