/*
 * Describes one field value to compare, keyed by field key. It optionally carries a bill or detail
 * ID, a display value reported on failure, a comparison symbol that defaults to EQUALS, and a flag
 * choosing which side is checked. The two- and three-argument constructors build source-side data.
 * The ID constructors build target-side data: one holds a fixed expected source value, the other a
 * symbol comparison.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 比对数据：源单数据（字段、值、显示值），目标单数据（单据或明细ID、字段、值、比较符号或期望源单值）
 */
public class CompareData {

    private Object id;
    private final String fieldKey;
    private final Object value;
    private Object displayName;
    private SymbolEnum symbolEnum = SymbolEnum.EQUALS;
    private boolean checkSource;

    public CompareData(String fieldKey, Object value) {
        // With no separate display value, the raw value is also what gets reported.
        this(fieldKey, value, value);
    }

    public CompareData(String fieldKey, Object value, Object displayName) {
        this.fieldKey = fieldKey;
        this.value = value;
        this.displayName = displayName;
    }

    /**
     * 校验源单：源单字段值必须等于 value
     */
    public CompareData(Object id, String fieldKey, Object value, String displayName, boolean checkSource) {
        // The symbol stays EQUALS here, and CompareServiceImpl compares check-source data by
        // equality anyway.
        this(fieldKey, value, displayName);
        this.id = id;
        this.checkSource = checkSource;
    }

    /**
     * 校验目标单：目标单字段值与源单字段值按 symbolEnum 比较
     */
    public CompareData(Object id, String fieldKey, Object value, SymbolEnum symbolEnum) {
        this(fieldKey, value);
        this.id = id;
        this.symbolEnum = symbolEnum;
    }

    public Object getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getValue() {
        return value;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public SymbolEnum getSymbolEnum() {
        return symbolEnum;
    }

    public boolean isCheckSource() {
        return checkSource;
    }
}
