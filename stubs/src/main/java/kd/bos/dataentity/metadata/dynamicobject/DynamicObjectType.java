// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: a form, an entry or a
// query row type, with its table (alias) and fields.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String alias) {
        this.name = name;
        this.alias = alias;
        properties.add(new DynamicProperty("id", "long", null));
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** a form whose primary key is not a number ("text") */
    public void setPrimaryKeyType(String type) {
        properties.set(0, new DynamicProperty("id", type, null));
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }
}
