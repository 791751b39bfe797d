/*
 * Lists the detail payment states and maps bank-enterprise bill states onto them. getValue gives
 * the stored value string and getName the localized label, while beiBankStatusTransfor turns a
 * bank entry status into one of these values.
 */
package kd.tmc.fca.common.enums;

import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fca.common.bridge.MultiLangEnumBridge;

/**
 * 明细支付状态
 */
public enum FcaTransPayStatusEnum {
    INIT("init", new MultiLangEnumBridge("未付款", "FcaTransPayStatusEnum_0", "tmc-fca-common")),
    BEIPROC("beiproc", new MultiLangEnumBridge("银企处理中", "FcaTransPayStatusEnum_1", "tmc-fca-common")),
    PAYSUCCESS("paysuccess", new MultiLangEnumBridge("付款成功", "FcaTransPayStatusEnum_2", "tmc-fca-common")),
    PAYFAIL("payfail", new MultiLangEnumBridge("交易失败", "FcaTransPayStatusEnum_3", "tmc-fca-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    FcaTransPayStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * 银行明细状态转为明细支付状态：交易成功、交易失败，其余为银企处理中
     */
    public static String beiBankStatusTransfor(String bankEntryPayStatus) {
        // Only TS and TF are recognised. Every other status, including null, falls through to
        // beiproc, because equals called on the constant's value returns false for null instead of
        // throwing.
        if (BeBillStatusEnum.TS.getValue().equals(bankEntryPayStatus)) {
            return PAYSUCCESS.getValue();
        }
        if (BeBillStatusEnum.TF.getValue().equals(bankEntryPayStatus)) {
            return PAYFAIL.getValue();
        }
        return BEIPROC.getValue();
    }
}
