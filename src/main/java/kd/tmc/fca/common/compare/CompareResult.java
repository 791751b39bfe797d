/*
 * Records one failed comparison. It copies the ID, field, symbol and check-source flag from the
 * target CompareData and pairs them with a display value chosen by the caller.
 */
package kd.tmc.fca.common.compare;

import kd.tmc.fca.common.enums.SymbolEnum;

/**
 * 比对不通过的结果：单据或明细ID、字段、比较符号、应满足的显示值
 */
public class CompareResult {

    private final Object id;
    private final String fieldKey;
    private final SymbolEnum symbolEnum;
    private final Object displayName;
    private final boolean checkSource;

    public CompareResult(CompareData target, Object displayName) {
        this.id = target.getId();
        this.fieldKey = target.getFieldKey();
        this.symbolEnum = target.getSymbolEnum();
        // CompareServiceImpl passes the target's own display value for source checks and the
        // source's display value otherwise. In both cases the text is the value that should have
        // been met.
        this.displayName = displayName;
        this.checkSource = target.isCheckSource();
    }

    public Object getId() {
        return id;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public SymbolEnum getSymbolEnum() {
        return symbolEnum;
    }

    public Object getDisplayName() {
        return displayName;
    }

    public boolean isCheckSource() {
        return checkSource;
    }
}
