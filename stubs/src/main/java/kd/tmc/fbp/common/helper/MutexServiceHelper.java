// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.MutexServiceHelper: a lock per (id, entity, operation).
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Locks;

public class MutexServiceHelper {

    public static boolean request(String dataId, String entity, String opKey) {
        return Locks.request(dataId, entity, opKey);
    }

    public static void release(String dataId, String entity, String opKey) {
        Locks.release(dataId, entity, opKey);
    }

    public static Map<String, Boolean> batchRequest(List<String> ids, String entity, String opKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        ids.forEach(id -> result.put(id, request(id, entity, opKey)));
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String opKey) {
        ids.forEach(id -> release(id, entity, opKey));
    }
}
