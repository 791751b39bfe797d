// Stand-in for the platform extension's kd.bos.ext.tmc.utils.helper.ConditionFactory: a bill as a flat row
// (PlainObject) of the field paths given.
package kd.bos.ext.tmc.utils.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ConditionFactory {

    public DynamicObject convertToPlainObject(DynamicObject bill, List<String> fieldPaths) {
        DynamicObjectType rowType = new DynamicObjectType("PlainObject", null);
        fieldPaths.stream().filter(p -> !"id".equals(p)).forEach(p -> rowType.addProperty(new DynamicProperty(p, "text", null)));
        DynamicObject row = new DynamicObject(rowType);
        for (String path : fieldPaths) {
            Object value = bill;
            for (String segment : path.split("\\.")) {
                value = value instanceof DynamicObjectCollection ? ((DynamicObjectCollection) value).stream().findFirst().orElse(null) : value;
                value = value == null ? null : ((DynamicObject) value).get(segment);
            }
            row.set(path, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return row;
    }
}
