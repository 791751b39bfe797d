// Stand-in for the platform's kd.bos.entity.botp.CRCondition: a stored condition of a conversion or pull rule. Its
// JSON here is plain: {"conditions":[{"field":"billstatus","compare":"=","value":"C"},...]}, all rows joined by AND.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.BillEntityType;

public class CRCondition {

    private List<FilterRow> conditions = new ArrayList<>();

    public List<FilterRow> getConditions() {
        return conditions;
    }

    public void setConditions(List<FilterRow> conditions) {
        this.conditions = conditions;
    }

    /** the filter rows, for FilterBuilder */
    public List<FilterRow> getFilterCondition() {
        return conditions;
    }

    /** the condition as a formula over source fields: field compare 'value' AND ... */
    public String buildFullFormula(BillEntityType sourceType) {
        return conditions.stream().map(r -> r.getField() + " " + r.getCompare() + " '" + r.getValue().replace("'", "''") + "'")
                .collect(Collectors.joining(" AND "));
    }

    public static class FilterRow {
        private String field;
        private String compare;
        private String value;

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getCompare() {
            return compare;
        }

        public void setCompare(String compare) {
            this.compare = compare;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
