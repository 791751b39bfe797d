/*
 * Defines the comparison symbols used by CompareData. CompareServiceImpl applies LESS_EQUALS only
 * to numeric pairs, and treats EQUALS and every non-numeric pair as equality.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 比较符号
 */
public enum SymbolEnum {
    EQUALS("=", new MultiLangEnumBridge("等于", "SymbolEnum_0", "tmc-fca-common")),
    LESS_EQUALS("<=", new MultiLangEnumBridge("小于等于", "SymbolEnum_1", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    SymbolEnum(String value, MultiLangEnumBridge bridge) {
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
