// Stand-in for the platform's kd.bos.dataentity.serialization.SerializationUtils: JSON through fastjson; integral
// numbers come back as Long.
package kd.bos.dataentity.serialization;

import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> cls) {
        Object value = JSON.parseObject(json, cls);
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            map.replaceAll((k, v) -> v instanceof Integer ? Long.valueOf((Integer) v) : v);
        }
        return (T) value;
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
