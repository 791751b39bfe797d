/*
 * Runs as an eventual-consistency step that passes the id-keyed map from WriteDetailParam to the
 * writeDetail method of the smartRecPayHelperService business service in the tmc/bei app.
 */
package kd.tmc.fca.business.service;

import java.util.HashMap;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class WriteDetailService extends EventualConsistencyService {

    @Override
    public DtxResponse execute(Object param, Object context) throws Exception {
        WriteDetailParam p = (WriteDetailParam)param;
        HashMap<Long, HashMap<String, Object>> recInfo = p.getRecInfo();
        // A null or empty map skips the remote call; the method returns null in every case.
        if (recInfo != null && recInfo.size() != 0) {
            DispatchServiceHelper.invokeBizService("tmc", "bei", "smartRecPayHelperService", "writeDetail", new Object[]{recInfo});  
        }
        return null;
    }

}
