// Stand-in for the TMC base library's kd.tmc.fbp.common.builder.FormulaGetHandle: evaluates a formula of the form
// CRCondition.buildFullFormula writes (field compare 'value' AND ...) against one row; numbers compare as numbers.
package kd.tmc.fbp.common.builder;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FormulaGetHandle<T> {

    private static final Pattern CLAUSE = Pattern.compile("\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<)\\s*'((?:[^']|'')*)'\\s*");

    private final String formula;
    private final T defaultValue;

    public FormulaGetHandle(ISingleTaskContext context, String formula, T defaultValue) {
        this.formula = formula;
        this.defaultValue = defaultValue;
    }

    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fieldProperties, DynamicObject row, Object unused) {
        if (formula == null || formula.trim().isEmpty()) {
            return defaultValue;
        }
        for (String clause : formula.split(" AND ")) {
            Matcher m = CLAUSE.matcher(clause);
            if (!m.matches()) {
                throw new IllegalArgumentException("not a formula clause: " + clause);
            }
            if (!holds(row.get(m.group(1)), m.group(2), m.group(3).replace("''", "'"))) {
                return (T) Boolean.FALSE;
            }
        }
        return (T) Boolean.TRUE;
    }

    private static boolean holds(Object value, String compare, String expected) {
        String actual = value == null ? "" : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
        int order;
        try {
            order = new BigDecimal(actual).compareTo(new BigDecimal(expected));
        } catch (NumberFormatException e) {
            order = actual.compareTo(expected);
        }
        switch (compare) {
            case "=": return order == 0;
            case "<>": case "!=": return order != 0;
            case ">": return order > 0;
            case ">=": return order >= 0;
            case "<": return order < 0;
            default: return order <= 0;
        }
    }
}
