// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a record of a form, an entry row or a query
// row. Values are kept as their field types say; a reference set by id is loaded from the store when first read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import standin.Values;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.values = new HashMap<>();
    }

    public DynamicObject(MainEntityType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return Values.idOf(values.get(name.substring(0, name.length() - 3)));
            }
            return values.get(name);
        }
        Object value = values.get(property.getName());
        if (property.getEntryType() != null || property.isMulti()) {
            if (value == null) {
                value = property.isMulti() ? Values.multiRows(property, null) : new DynamicObjectCollection(property.getEntryType());
                values.put(property.getName(), value);
            }
            return value;
        }
        if (property.getRefEntity() != null && value != null && !(value instanceof DynamicObject)) {
            value = Values.loadReference(property.getRefEntity(), value);
            values.put(property.getName(), value);
        }
        if (value == null && !values.containsKey(property.getName())) {
            return Values.defaultOf(property);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            values.put(name, value);
            return;
        }
        values.put(property.getName(), Values.coerce(property, value));
    }

    /** the raw value as kept: a reference may still be a bare id */
    public Object getRaw(String name) {
        DynamicProperty property = type.getProperty(name);
        return values.get(property == null ? name : property.getName());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        Long id = Values.idOf(get(name));
        return id == null ? 0L : id;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Integer getInteger(String name) {
        return getInt(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
