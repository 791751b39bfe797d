/*
 * Wraps SignServiceHelper for document signing. It checks whether a sign scheme exists for an org
 * and entity, checks whether an operation is listed among that scheme's verify operations, and
 * verifies the signatures of a batch of ids, throwing on a failed result.
 */
package kd.tmc.fca.business.ca;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.ca.SignServiceHelper;

public class VerifySignService {

    public boolean isConfigCA(String entityKey, Long orgId) {
        // String.valueOf turns a null orgId into the text "null" rather than throwing.
        SignScheme signSCheme = SignServiceHelper.getSignSCheme(String.valueOf(orgId), entityKey);
        return signSCheme != null;
    }

    public boolean isVerifySignOpreate(String entityKey, String opreate, Long orgId) {
        SignScheme signSCheme = SignServiceHelper.getSignSCheme(String.valueOf(orgId), entityKey);
        if (signSCheme == null) {
            return false;
        }
        String verifyOperateStr = signSCheme.getVerifyOperate();

        // Verify operations are stored comma-separated and are not trimmed. For example,
        // "submit,audit" matches "audit" but a value with a space after the comma would not.
        String[] verifyOperates = verifyOperateStr.split(",");
        for (String op : verifyOperates
        ) {
            if (op.equals(opreate)) {
                return true;
            }
        }
        return false;
    }

    public void verifySign(String entityKey, Collection<Long> pks) {
        Map<Object, VerifySignInfo> verifyResults = SignServiceHelper.verifySignByIds(entityKey, new ArrayList<>(pks));
        // Stops at the first failed result in map iteration order, so only that one message is
        // reported.
        verifyResults.forEach((k, v) -> {
            if (!v.isSuccess()) {
                throw new KDBizException(new ErrorCode("verifysign", v.getMessage()));
            }
        });
    }
}
