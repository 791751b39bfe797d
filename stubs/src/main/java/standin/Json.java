// Stand-in platform internals: records to and from JSON for the start's load, op and show commands
// (references by id, entries as arrays of rows, multi references as arrays of ids).
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public final class Json {

    private Json() {
    }

    public static DynamicObject toObject(DynamicObjectType type, Map<String, Object> record) {
        DynamicObject object = new DynamicObject(type);
        fill(object, record);
        return object;
    }

    private static void fill(DynamicObject object, Map<String, Object> record) {
        for (Map.Entry<String, Object> field : record.entrySet()) {
            DynamicProperty property = object.getDataEntityType().getProperty(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException("form " + object.getDataEntityType().getName() + " has no field " + field.getKey());
            }
            if (property.getEntryType() != null) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                for (Object row : (List<?>) field.getValue()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> values = (Map<String, Object>) row;
                    fill(rows.addNew(), values);
                }
            } else {
                object.set(property.getName(), field.getValue());
            }
        }
    }

    public static JSONObject toJson(DynamicObject object) {
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            Object value = object.getRaw(property.getName());
            if (property.getEntryType() != null) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : object.getDynamicObjectCollection(property.getName())) {
                    rows.add(toJson(row));
                }
                json.put(property.getName(), rows);
            } else if (property.isMulti()) {
                JSONArray ids = new JSONArray();
                object.getDynamicObjectCollection(property.getName()).forEach(r -> ids.add(r.get("fbasedataid_id")));
                json.put(property.getName(), ids);
            } else if (property.getRefEntity() != null) {
                json.put(property.getName(), Values.pkOf(property.getRefEntity(), value));
            } else if (value instanceof Date) {
                json.put(property.getName(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value));
            } else {
                json.put(property.getName(), value == null ? object.get(property.getName()) : value);
            }
        }
        return json;
    }
}
