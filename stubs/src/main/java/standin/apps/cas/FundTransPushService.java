// Stand-in for the cash-management application's (cas) FundTransPushService: stores the receipts pushed to it,
// numbered by the form, and removes them again when their payment is cancelled; makes transfer applies
// (cas_transferapply) from the lines of an auto-transfer scheme.
package standin.apps.cas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Operations;
import standin.Store;

public class FundTransPushService {

    /** @return the ids of the stored bills */
    public List<Object> push(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            Operations.numberIfBlank(bill);
            bill.set("billstatus", "C");
        }
        SaveServiceHelper.save(bills);
        return Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** one answer per line: {billno} of the stored apply, or {errorMessage} */
    public List<Map<String, Object>> pushTransferApply(DynamicObjectCollection lines, String operName) {
        List<Map<String, Object>> answers = new ArrayList<>();
        for (DynamicObject line : lines) {
            Map<String, Object> answer = new HashMap<>();
            if (line.getDynamicObject("e_payeraccbank") == null || line.getDynamicObject("e_payeeaccbank") == null
                    || line.getBigDecimal("e_transferamt").signum() <= 0) {
                answer.put("errorMessage", "a transfer apply needs a payer account, a payee account and an amount above zero");
            } else {
                DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("cas_transferapply");
                for (String field : new String[]{"e_payorg", "e_payeraccbank", "e_paycurrency", "e_payee", "e_payeeaccbank", "e_transferamt"}) {
                    apply.set(field.substring(2), line.get(field));
                }
                apply.set("billstatus", operName != null && operName.startsWith("submit") ? "B" : "A");
                apply.set("id", Store.genId());
                Operations.numberIfBlank(apply);
                SaveServiceHelper.save(new DynamicObject[]{apply});
                answer.put("billno", apply.getString("billno"));
            }
            answers.add(answer);
        }
        return answers;
    }

    public void cancelPay(String entityName, Long[] billIds) {
        Store.delete(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(billIds));
    }
}
