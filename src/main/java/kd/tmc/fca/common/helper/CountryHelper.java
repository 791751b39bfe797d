/*
 * Matches a country record's number against a fixed code, ignoring case, so both cn and CN count
 * as mainland China.
 */
package kd.tmc.fca.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 国家地区帮助类
 */
public class CountryHelper {

    private static final String CHINA_MAINLAND = "CN";

    /**
     * @return 是否中国大陆，国家地区为空时为否
     */
    public static boolean isChina(DynamicObject country) {
        return country != null && CHINA_MAINLAND.equalsIgnoreCase(country.getString("number"));
    }
}
