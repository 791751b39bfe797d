// Stand-in for the platform's kd.bos.data.BusinessDataReader: references of stand-in objects load when first read,
// so loading them ahead has nothing to do.
package kd.bos.data;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        // references are loaded on first read
    }
}
