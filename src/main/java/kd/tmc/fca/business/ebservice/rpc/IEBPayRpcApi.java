package kd.tmc.fca.business.ebservice.rpc;

/**
 * RPC entry that exchanges JSON strings instead of beans.
 */
public interface IEBPayRpcApi {

	/**
	 * 同步状态服务【提供给RPC调用】
	 *
	 * @param entityName 实体类型
	 * @param jsonParam 同步状态参数、以json格式传递
	 * @return 同步结果SyncStatusResult的json格式
	 */
	String syncBankBillStatus(String entityName, String jsonParam);
}
