/*
 * Loads one organization's parameters of the fca app through SystemParamServiceHelper and reads a
 * single key as a boolean.
 */
package kd.tmc.fca.common.util;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 资金调度应用参数
 */
public class SysParameterHelp {

    private static final String FCA_APP_ID = "fca";

    /**
     * @return 组织的资金调度布尔参数，未设置时为否
     */
    public static boolean getFcaParameterBoolean(Long orgId, String paramKey) {
        AppParam param = new AppParam();
        param.setViewType("08");
        param.setAppId(FCA_APP_ID);
        Map<String, Map<String, Object>> params = SystemParamServiceHelper.loadBatchAppParameterByOrg(param, Collections.singletonList(orgId));
        Object value = params.get(String.valueOf(orgId)).get(paramKey);
        // A stored "1" or "true" in any letter case counts as yes; null, "0" and any other text
        // count as no.
        return value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
