// Stand-in for the platform's kd.bos.kdtx.common.invoke.CommonDtxResponse: a branch's answer as named values.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;
import java.util.Map;

public class CommonDtxResponse extends DtxResponse {

    private final Map<String, Object> values = new HashMap<>();

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }
}
