// Stand-in for the TMC base library's kd.tmc.fbp.common.enums.BeBillStatusEnum: the state of a bank transfer bill
// and of its lines at the bank.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    /** submitted, in process at the bank */
    OP("OP"),
    /** waiting to be claimed */
    OF("OF"),
    /** paid */
    TS("TS"),
    /** failed */
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
