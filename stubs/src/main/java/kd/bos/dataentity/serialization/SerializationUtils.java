// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson; integral
// numbers come back as Long, as ids do on the platform.
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    /** a map comes back as a java.util.HashMap */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        Object value = longs(JSON.parse(json));
        return cls == Map.class ? (T) new HashMap<>((Map<String, Object>) value) : ((JSON) value).toJavaObject(cls);
    }

    @SuppressWarnings("unchecked")
    private static Object longs(Object value) {
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> longs(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(SerializationUtils::longs);
        }
        return value;
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
