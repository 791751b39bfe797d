package kd.tmc.fca.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;

/**
 * 明细支付状态
 */
public enum FcaTransPayStatusEnum {
    INIT("init", "未付款", "FcaTransPayStatusEnum_0"),
    BEIPROC("beiproc", "银企处理中", "FcaTransPayStatusEnum_1"),
    PAYSUCCESS("paysuccess", "付款成功", "FcaTransPayStatusEnum_2"),
    PAYFAIL("payfail", "交易失败", "FcaTransPayStatusEnum_3");

    private final String value;
    private final String name;
    private final String resourceKey;

    FcaTransPayStatusEnum(String value, String name, String resourceKey) {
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

    /**
     * 银行明细状态转为明细支付状态：交易成功、交易失败，其余为银企处理中
     */
    public static String beiBankStatusTransfor(String bankEntryPayStatus) {
        if (BeBillStatusEnum.TS.getValue().equals(bankEntryPayStatus)) {
            return PAYSUCCESS.getValue();
        }
        if (BeBillStatusEnum.TF.getValue().equals(bankEntryPayStatus)) {
            return PAYFAIL.getValue();
        }
        return BEIPROC.getValue();
    }
}
