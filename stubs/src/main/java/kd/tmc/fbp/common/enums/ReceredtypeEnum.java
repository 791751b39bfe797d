// Stand-in for the TMC base library's kd.tmc.fbp.common.enums.ReceredtypeEnum: whether a bank detail is claimed.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {
    UNACCOUNTED("0"), ACCOUNTED("1");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
