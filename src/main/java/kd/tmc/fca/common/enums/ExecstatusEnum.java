/*
 * Lists the two execution outcomes, success and failure. Each pairs a stored value string with a
 * label that getName resolves through its MultiLangEnumBridge on every call.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 执行状态
 */
public enum ExecstatusEnum {
    SUCCESS("success", new MultiLangEnumBridge("成功", "ExecstatusEnum_0", "tmc-fca-common")),
    FAIL("fail", new MultiLangEnumBridge("失败", "ExecstatusEnum_1", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    ExecstatusEnum(String value, MultiLangEnumBridge bridge) {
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
