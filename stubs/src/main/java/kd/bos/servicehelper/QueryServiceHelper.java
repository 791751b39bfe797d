// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat query rows from the store.
package kd.bos.servicehelper;

import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.ids(entityName, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(query(entityName, selectFields, filters, orderBy).stream().map(Row::new).collect(Collectors.toList()));
    }
}
