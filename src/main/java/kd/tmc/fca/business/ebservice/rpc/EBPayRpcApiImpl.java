/*
 * Exposes the pay-bill status sync through two entry points that both parse a JSON SyncStatusInfo
 * and call the shared facade. One is a plain RPC method that returns the result as JSON. The other
 * is an eventual-consistency execute step that turns any non-success result into an exception.
 */
package kd.tmc.fca.business.ebservice.rpc;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fca.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.fca.business.ebservice.api.IEBServiceFacade;

public class EBPayRpcApiImpl extends EventualConsistencyService implements IEBPayRpcApi {

	@Override
	public String syncBankBillStatus(String entityName, String jsonParam) {
		SyncStatusInfo payInfos = JSON.parseObject(jsonParam, SyncStatusInfo.class);
		IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();
		SyncStatusResult resultList = facade.syncPayBillStatus(entityName, payInfos);
		return JSON.toJSONString(resultList);
	}

	@Override
	public DtxResponse execute(Object param, Object lastReturn) {
		// execute expects a CommonParam carrying the entity name, the JSON sync info and,
		// optionally, a user id under these keys.
		CommonParam commonParam = (CommonParam)param;
		String entityName = (String) commonParam.get("entityName");
		String syncInfoStr = (String) commonParam.get("syncInfo");
		RequestContext rc = RequestContext.get();
		// A request context without a user gets the passed user id, so the sync runs under a user;
		// an existing user is never replaced.
		if(rc.getUserId()==null||rc.getUserId().isEmpty()){
			String userId = (String) commonParam.get("userId");
			if(userId!=null&&!userId.isEmpty())
				rc.setUserId(userId);
		}
		SyncStatusInfo payInfos = JSON.parseObject(syncInfoStr, SyncStatusInfo.class);
		IEBServiceFacade facade = EBServiceFacadeFactory.getBankService();
		SyncStatusResult result = facade.syncPayBillStatus(entityName, payInfos);
		// ERROR and ROLLBACK alike are thrown as a KDBizException carrying the result message, so
		// the failure reaches the transaction framework; success returns null.
		if(result.getStatusCode() != EBResultStatusCode.SUCCESS){
			throw new KDBizException(result.getErrMsg());
		}
		return null;
	}
}
