// Stand-in for the bank interface application (bei) receiving bank transfer bills: it keeps each bill it receives
// (bei_banktransbill) and answers with the state it recorded for the bill's lines; the bank's later result is given by
// the user through the start (call fca EBPayRpcApi syncBankBillStatus FORM @status.json).
package standin.apps.bei;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BankTransBillService {

    /** one answer per bill: {srcBillId, payDetail: {source line id: {bankPayState}}} */
    public List<Map<String, Object>> submit(List<DynamicObject> bankBills) {
        SaveServiceHelper.save(bankBills.toArray(new DynamicObject[0]));
        List<Map<String, Object>> answers = new ArrayList<>();
        for (DynamicObject bankBill : bankBills) {
            Map<String, Object> payDetail = new HashMap<>();
            for (DynamicObject entry : bankBill.getDynamicObjectCollection("entrys")) {
                Map<String, String> state = new HashMap<>();
                state.put("bankPayState", entry.getString("status"));
                payDetail.put(entry.getString("sourceentryid"), state);
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("srcBillId", bankBill.getLong("sourcebillid"));
            answer.put("payDetail", payDetail);
            answers.add(answer);
        }
        return answers;
    }
}
