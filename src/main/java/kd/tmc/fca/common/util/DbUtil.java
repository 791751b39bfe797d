/*
 * Runs one SQL statement as a batch on the TMC database route, with one parameter row per
 * execution; a null or empty list returns before touching the database.
 */
package kd.tmc.fca.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 数据库工具
 */
public class DbUtil {

    /**
     * 在实体所在的库上批量执行SQL，每行一组参数
     */
    public static void executeBatchSql(String entityName, String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRouteConst.TMC, sql, params);
    }
}
