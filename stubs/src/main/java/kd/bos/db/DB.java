// Stand-in for the platform's kd.bos.db.DB: ids and plain SQL on the store.
package kd.bos.db;

import java.util.List;

import standin.Store;

public class DB {

    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.executeBatch(sql, params);
    }
}
