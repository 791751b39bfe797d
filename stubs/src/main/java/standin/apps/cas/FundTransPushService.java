// Stand-in for the cash-management application's (cas) FundTransPushService: stores the receipts pushed to it,
// numbered by the form, and removes them again when their payment is cancelled.
package standin.apps.cas;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

public class FundTransPushService {

    /** @return the ids of the stored bills */
    public List<Object> push(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (bill.getString("billno").isEmpty()) {
                bill.set("billno", bill.getDataEntityType().getName().toUpperCase() + "-" + bill.getPkValue());
            }
            bill.set("billstatus", "C");
        }
        SaveServiceHelper.save(bills);
        return Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    public void cancelPay(String entityName, Long[] billIds) {
        Store.delete(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(billIds));
    }
}
