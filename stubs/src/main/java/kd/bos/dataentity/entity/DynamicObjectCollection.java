// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: the rows of an entry, a multi
// reference or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
