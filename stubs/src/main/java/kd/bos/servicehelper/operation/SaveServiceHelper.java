// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
