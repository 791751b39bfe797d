// Stand-in for the platform's kd.bos.dataentity.utils.StringUtils.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean isNotEmpty(CharSequence value) {
        return value != null && value.length() > 0;
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i == 0 ? "" : separator).append(items[i]);
        }
        return text.toString();
    }
}
