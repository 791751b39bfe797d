// Stand-in for the TMC base library's kd.tmc.fbp.common.enums.BillStatusEnum: the bill status field billstatus.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BillStatusEnum {
    SAVE("A", "暂存"), SUBMIT("B", "已提交"), AUDIT("C", "已审核"), PAYING("D", "付款中"), PAYED("P", "已付款"), DISCARD("E", "已废弃");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, "BillStatusEnum_" + ordinal(), "tmc-fbp-common");
    }
}
