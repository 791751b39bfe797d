// Stand-in for the platform's kd.bos.mutex.DataMutex: locks on (data id, entity, operation) kept by standin.Locks.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Locks;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    /** each request: dataObjId, entityKey, operationKey (groupId, isStrict, isOpenIntentLocks are not needed here) */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> request : requests) {
            result.put(String.valueOf(request.get("dataObjId")), Locks.request(request.get("dataObjId"), request.get("entityKey"), request.get("operationKey")));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> requests) {
        requests.forEach(request -> Locks.release(request.get("dataObjId"), request.get("entityKey"), request.get("operationKey")));
    }

    @Override
    public void close() throws IOException {
        // locks outlive the handle until released
    }
}
