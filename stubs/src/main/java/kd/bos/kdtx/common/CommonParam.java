// Stand-in for the platform's kd.bos.kdtx.common.CommonParam: a branch parameter of named values.
package kd.bos.kdtx.common;

import java.util.HashMap;
import java.util.Map;

public class CommonParam implements Param {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }
}
