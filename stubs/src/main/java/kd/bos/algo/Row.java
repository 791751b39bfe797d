// Stand-in for the platform's kd.bos.algo.Row: one row of a data set.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Integer getInteger(String field) {
        return values.getInt(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }
}
