package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 收付款识别方式
 */
public enum ReceredWayEnum {
    HAND("hand", "手工指定", "ReceredWayEnum_0"),
    RULE("rule", "按规则", "ReceredWayEnum_1");

    private final String value;
    private final String name;
    private final String resourceKey;

    ReceredWayEnum(String value, String name, String resourceKey) {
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
