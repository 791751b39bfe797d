package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 明细状态
 */
public enum FcaTransDetailStatusEnum {
    NORMAL("normal", "正常", "FcaTransDetailStatusEnum_0"),
    BACK("back", "被打回", "FcaTransDetailStatusEnum_1"),
    DISCARD("discard", "已废弃", "FcaTransDetailStatusEnum_2"),
    DELETE("delete", "已删除", "FcaTransDetailStatusEnum_3");

    private final String value;
    private final String name;
    private final String resourceKey;

    FcaTransDetailStatusEnum(String value, String name, String resourceKey) {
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
