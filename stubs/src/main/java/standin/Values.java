// Stand-in platform internals: how field values are converted between the code, JSON files and the store.
package standin;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Values {

    private static final Map<String, DynamicObjectType> MULTI_ROW_TYPES = new ConcurrentHashMap<>();

    private Values() {
    }

    public static Object defaultOf(DynamicProperty property) {
        if (property.getDefaultValue() != null) {
            return coerce(property, property.getDefaultValue());
        }
        switch (property.getType()) {
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "int": return 0;
            case "long": return 0L;
            case "text": return "";
            default: return null;
        }
    }

    public static Object coerce(DynamicProperty property, Object value) {
        if (value == null || property.getEntryType() != null) {
            return value;
        }
        if (property.isMulti()) {
            return value instanceof DynamicObjectCollection ? value : multiRows(property, value);
        }
        if (property.getRefEntity() != null) {
            return value instanceof DynamicObject ? value : pkOf(property.getRefEntity(), value);
        }
        switch (property.getType()) {
            case "decimal": return toDecimal(value);
            case "boolean": return toBoolean(value);
            case "int": return idOf(value).intValue();
            case "long": return idOf(value);
            case "date": return toDate(value);
            default:
                // a check box kept in a text field is '1' / '0'
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0")
                        : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
    }

    /** an id from a number, digits, a loaded object or a multi-reference row; null when there is none */
    public static Long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return idOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static DynamicObject loadReference(String entity, Object id) {
        Object pk = pkOf(entity, id);
        return pk == null || Long.valueOf(0L).equals(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** a primary key of the form: text for forms keyed by text, else a number; null when there is none */
    public static Object pkOf(String entity, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (!isTextPk(EntityMetadataCache.getDataEntityType(entity))) {
            return idOf(value);
        }
        return value == null || value.toString().isEmpty() ? null : value.toString();
    }

    public static boolean isTextPk(DynamicObjectType type) {
        return "text".equals(type.getProperty("id").getType());
    }

    /** rows of a multi reference (fbasedataid / fbasedataid_id) from ids given as a list, an array or "1,2" */
    public static DynamicObjectCollection multiRows(DynamicProperty property, Object ids) {
        String form = property.getRefEntity();
        DynamicObjectType rowType = MULTI_ROW_TYPES.computeIfAbsent(form, f -> {
            DynamicObjectType type = new DynamicObjectType(property.getName(), null);
            type.addProperty(new DynamicProperty("fbasedataid", f, null));
            return type;
        });
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        Iterable<?> items = ids instanceof Collection ? (Collection<?>) ids
                : ids instanceof Object[] ? java.util.Arrays.asList((Object[]) ids)
                : ids == null || ids.toString().isEmpty() ? java.util.Collections.emptyList()
                : java.util.Arrays.asList(ids.toString().split(","));
        for (Object id : items) {
            rows.addNew().set("fbasedataid", id instanceof Map ? ((Map<?, ?>) id).get("fbasedataid_id") : id);
        }
        return rows;
    }
}
