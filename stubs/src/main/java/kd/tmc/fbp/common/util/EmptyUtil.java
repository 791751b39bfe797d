// Stand-in for the TMC base library's kd.tmc.fbp.common.util.EmptyUtil: null, blank text, no items and zero are empty.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
