/*
 * On audit, fills each entry's blank transfer amount from its apply amount, then stores the sum of
 * the entries' transfer amounts on the bill header; the selector restricts loading to the four
 * amount fields this needs.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 调拨申请单 审核
 */
public class ApplyTransBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        // Builds its own list, so only these four amount fields are requested for the audit.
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
            DynamicObjectCollection entrys = applyTransBill.getDynamicObjectCollection("entrys");
            BigDecimal transAmount = BigDecimal.ZERO;
            // Example: entry A has a blank transfer amount and an apply amount of 80, so it
            // becomes 80; entry B keeps 20, so the header total is 100.
            for (DynamicObject entry : entrys) {
                //未填调拨金额时取申请金额
                if(EmptyUtil.isEmpty(entry.get("transamt"))){
                    entry.set("transamt", entry.getBigDecimal("applyamt"));
                }
                transAmount = transAmount.add(entry.getBigDecimal("transamt"));
            }
            applyTransBill.set("transamount", transAmount);
        }
    }
}
