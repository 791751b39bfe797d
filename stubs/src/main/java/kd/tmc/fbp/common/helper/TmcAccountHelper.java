// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.TmcAccountHelper: accounts of inner accounts.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcAccountHelper {

    /** the bank account that stands for an inner account (ifm_inneracct.innerbankacct) */
    public static DynamicObject getBankAcctByInnerAcct(DynamicObject innerAcct) {
        return innerAcct.getDynamicObject("innerbankacct");
    }
}
