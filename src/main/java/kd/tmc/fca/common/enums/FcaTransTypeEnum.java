/*
 * Holds the scheme types transfer-up and transfer. Each is a stored value string plus a localized
 * label that getName resolves through MultiLangEnumBridge when called.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 自动划拨方案类型，其余类型按下拨处理
 */
public enum FcaTransTypeEnum {
    TRANSUP("transup", new MultiLangEnumBridge("上划", "FcaTransTypeEnum_0", "tmc-fca-common")),
    TRANSFER("transfer", new MultiLangEnumBridge("调拨", "FcaTransTypeEnum_1", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaTransTypeEnum(String value, MultiLangEnumBridge bridge) {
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
