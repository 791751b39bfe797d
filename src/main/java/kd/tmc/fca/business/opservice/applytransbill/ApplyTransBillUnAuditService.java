/*
 * On unaudit, clears the header transfer total and every entry's transfer amount, undoing what
 * audit filled in; apply amounts and their total stay as they are.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 调拨申请单 反审核
 */
public class ApplyTransBillUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        // Returns its own list of the four amount fields instead of extending the base selector.
        List<String> selector = new ArrayList<>();
        selector.add("transamount");
        selector.add("entrys.transamt");
        selector.add("entrys.applyamt");
        selector.add("amount");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject applyTransBill : dataEntities) {
            // 调拨金额合计
            applyTransBill.set("transamount", null);
            DynamicObjectCollection details = applyTransBill.getDynamicObjectCollection("entrys");
            // Entries are kept and only their transfer amount is blanked, so a later audit refills
            // it from the apply amount.
            details.forEach(v -> {
                v.set("transamt", null);
            });
        }
    }
}
