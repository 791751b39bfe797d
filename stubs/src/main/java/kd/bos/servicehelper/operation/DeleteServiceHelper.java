// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes records from the store.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters, null);
        Store.delete(EntityMetadataCache.getDataEntityType(entityName), ids);
        return ids.size();
    }
}
