// Stand-in for the platform's kd.bos.servicehelper.BusinessDataServiceHelper: whole records (with entries and
// references) from the store. The selectors only narrow what the platform reads; here every field is read.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(pks, (MainEntityType) type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.load(Store.ids(entityName, filters, orderBy).toArray(), EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        DynamicObject[] found = Store.load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entityName, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * This stub keeps no cache: it reads the store on each call, like loadSingle, unlike the
     * platform's cached read.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, "", filters);
    }

    /**
     * No cache here either: every call loads the records from the store.
     */
    public static DynamicObject[] loadFromCache(Object[] pks, String entityName) {
        return Store.load(pks, EntityMetadataCache.getDataEntityType(entityName));
    }
}
