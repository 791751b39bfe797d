package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 比较符号
 */
public enum SymbolEnum {
    EQUALS("=", "等于", "SymbolEnum_0"),
    LESS_EQUALS("<=", "小于等于", "SymbolEnum_1");

    private final String value;
    private final String name;
    private final String resourceKey;

    SymbolEnum(String value, String name, String resourceKey) {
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
