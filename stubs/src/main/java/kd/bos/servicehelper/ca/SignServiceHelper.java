// Stand-in for the platform's kd.bos.servicehelper.ca.SignServiceHelper: sign schemes (bos_signscheme: org, form,
// operations to check) and signatures (bos_signature: form, bill, valid) are records in the store.
package kd.bos.servicehelper.ca;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SignServiceHelper {

    /** the org's scheme for the form, null when there is none */
    public static SignScheme getSignSCheme(String orgId, String entityKey) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bos_signscheme", "verifyoperate",
                new QFilter("org", "=", Long.valueOf(orgId)).and("entity", "=", entityKey).toArray());
        return scheme == null ? null : new SignScheme(scheme.getString("verifyoperate"));
    }

    public static Map<Object, VerifySignInfo> verifySignByIds(String entityKey, List<Long> pks) {
        Map<Object, VerifySignInfo> results = new HashMap<>();
        for (Long pk : pks) {
            boolean signed = QueryServiceHelper.exists("bos_signature",
                    new QFilter("entity", "=", entityKey).and("billid", "=", pk).and("valid", "=", true).toArray());
            results.put(pk, new VerifySignInfo(signed, signed ? "" : "bill " + pk + " has no valid signature"));
        }
        return results;
    }
}
