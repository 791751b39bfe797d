/*
 * Lists the operations an automatic transfer scheme can run. They range from saving and submitting
 * to the bank-enterprise link, through saving or submitting a transfer application, to saving a
 * transfer bill with or without bank-enterprise submission. Each constant stores its operation key
 * as the value and resolves its localized label lazily through MultiLangEnumBridge.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 自动划拨方案的执行操作
 */
public enum FcaOperNameEnum {
    DOSUBMITBEI("dosubmitbei", new MultiLangEnumBridge("保存并提交银企", "FcaOperNameEnum_0", "tmc-fca-common")),
    SAVE_TRANSFER_APPLY("savetransferapply", new MultiLangEnumBridge("保存调拨申请单", "FcaOperNameEnum_1", "tmc-fca-common")),
    SUBMIT_TRANSFER_APPLY("submittransferapply", new MultiLangEnumBridge("保存并提交调拨申请单", "FcaOperNameEnum_2", "tmc-fca-common")),
    SAVE_TRANSFER("savetransfer", new MultiLangEnumBridge("保存调拨单", "FcaOperNameEnum_3", "tmc-fca-common")),
    SAVE_TRANSFER_SUBMIT_BEI("savetransfersubmitbei", new MultiLangEnumBridge("保存调拨单并提交银企", "FcaOperNameEnum_4", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaOperNameEnum(String value, MultiLangEnumBridge bridge) {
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
