package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 支付渠道
 */
public enum FcaTransPayChanEnum {
    BEI("bei", "银企互联", "FcaTransPayChanEnum_0"),
    ONLINE("online", "网上银行", "FcaTransPayChanEnum_1"),
    COUNTER("counter", "柜台", "FcaTransPayChanEnum_2");

    private final String value;
    private final String name;
    private final String resourceKey;

    FcaTransPayChanEnum(String value, String name, String resourceKey) {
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
