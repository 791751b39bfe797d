/*
 * Lists the payment channels: bank-enterprise link, online banking and counter. Each has a stored
 * value string and a localized label that is loaded through MultiLangEnumBridge each time getName
 * is called.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 支付渠道
 */
public enum FcaTransPayChanEnum {
    BEI("bei", new MultiLangEnumBridge("银企互联", "FcaTransPayChanEnum_0", "tmc-fca-common")),
    ONLINE("online", new MultiLangEnumBridge("网上银行", "FcaTransPayChanEnum_1", "tmc-fca-common")),
    COUNTER("counter", new MultiLangEnumBridge("柜台", "FcaTransPayChanEnum_2", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaTransPayChanEnum(String value, MultiLangEnumBridge bridge) {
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
