// Stand-in for the TMC base library's kd.tmc.fbp.common.helper.VoucherHelper: the voucher white list of the ledger's
// voucher generation, which is not here; nothing is recorded.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

public class VoucherHelper {

    public static void voucherWhiteListOpe(String entityName, String opKey, List<Long> billIds, Map<Long, Long> billMainOrgIds, boolean add) {
        // no voucher generation here
    }
}
