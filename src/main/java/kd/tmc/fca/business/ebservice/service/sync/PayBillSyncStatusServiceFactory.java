/*
 * Maps an entity name to its status sync service and rejects any other name with a localized
 * business exception.
 */
package kd.tmc.fca.business.ebservice.service.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.service.ebservice.sync.IPayBillSyncStatusService;
import kd.tmc.fca.business.ebservice.service.sync.impl.TransBillSyncStatusService;

public class PayBillSyncStatusServiceFactory {

	/**
	 * 生产同步状态处理类
	 *
	 * @param entityName 实体类型
	 * @return 同步状态处理对象
	 */
	public static IPayBillSyncStatusService createSyncStatusService(String entityName) {
		// Only fca_transupbill and fca_transdownbill are supported, both handled by a new
		// TransBillSyncStatusService per call; null or any other name throws.
		if("fca_transupbill".equals(entityName) || "fca_transdownbill".equals(entityName)){
		    return new TransBillSyncStatusService();
        }else {
            throw new KDBizException(String.format(ResManager.loadKDString("不支持的付款单据类型: %s", "IPayBillSyncStatusService_0", "tmc-fca-business"), entityName));
        }
	}

}
