package kd.tmc.fca.business.ebservice.api;

import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;

/**
 * Obtain through EBServiceFacadeFactory, which shares one instance.
 */
public interface IEBServiceFacade {

	/**
	 * 同步付款单状态
	 *
	 * @param entityName 实体类型
	 * @param info       同步状态参数
	 * @return 同步结果
	 */
	SyncStatusResult syncPayBillStatus(String entityName, SyncStatusInfo info);

}
