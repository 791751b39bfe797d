/*
 * Reads, for one organization, the fund-dispatch flag that shows internal accounts opened by
 * internal financial institutions, by way of SysParameterHelp.
 */
package kd.tmc.fca.common.helper;

import kd.tmc.fca.common.util.SysParameterHelp;

/**
 * 资金调度系统参数
 */
public class SystemParameterHelper {

    /**
     * @return 组织是否启用【展示内部金融机构开立的内部账户】
     */
    public static boolean isShowInternalAccount(long orgId) {
        return SysParameterHelp.getFcaParameterBoolean(orgId, "isshowinneracct");
    }
}
