/*
 * Parses amount text into a BigDecimal after trimming it; null or blank text gives zero, and other
 * non-numeric text throws NumberFormatException.
 */
package kd.tmc.fca.common.util;

import java.math.BigDecimal;

/**
 * 文本转金额
 */
public class String2DecUtil {

    /**
     * @return 文本表示的金额，空白时为零
     */
    public static BigDecimal string2Dec(String text) {
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
    }
}
