// Stand-in for the TMC base library's kd.tmc.fbp.common.enums.BankAcctStatusEnum: a bank account's acctstatus.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal"), FREEZE("freeze"), CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
