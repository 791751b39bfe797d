// Stand-in for the platform's kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection: the fields of a type.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty property : this) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }
}
