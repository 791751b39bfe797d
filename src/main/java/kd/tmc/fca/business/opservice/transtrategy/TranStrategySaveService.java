/*
 * Runs on save: each entity that already has a non-null status gets the audited value from
 * BillStatusEnum. An entity whose status is null keeps it null.
 */
package kd.tmc.fca.business.opservice.transtrategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 交易策略保存操作服务类.
 *
 */
public class TranStrategySaveService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // 状态初始为已审核
            if (dataEntity.get("status") != null) {
                dataEntity.set("status", BillStatusEnum.AUDIT.getValue());
            }
        }
    }

}
