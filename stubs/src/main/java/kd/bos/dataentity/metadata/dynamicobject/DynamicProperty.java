// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: one field, typed as the
// metadata file says (text, int, long, decimal, date, boolean, a form name, [form], or an entry).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final DynamicObjectType entryType;
    private String displayName;
    private Object defaultValue;

    public DynamicProperty(String name, String type, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** the value of a field never set, when the metadata gives one */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getType() {
        return type;
    }

    /** the entry's row type, or null when this is not an entry */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    public boolean isMulti() {
        return type.startsWith("[");
    }

    /** the referenced form of a reference or multi reference field, else null */
    public String getRefEntity() {
        if (entryType != null) {
            return null;
        }
        if (isMulti()) {
            return type.substring(1, type.length() - 1);
        }
        switch (type) {
            case "text": case "int": case "long": case "decimal": case "date": case "boolean":
                return null;
            default:
                return type;
        }
    }
}
