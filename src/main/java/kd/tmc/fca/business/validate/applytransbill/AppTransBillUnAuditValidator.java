/*
 * Blocks unaudit of an apply transfer bill once the tracker reports any target bill generated from
 * it. For each entity it asks BFTrackerServiceHelper for target bills, using the bill's own entity
 * name and id. If the returned map is non-empty, it adds a message picked by whether the bill is
 * the up or the down variant.
 */
package kd.tmc.fca.business.validate.applytransbill;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.resource.FcaBizResource;

public class AppTransBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String msg = "";
        FcaBizResource fcaBizResource = new FcaBizResource();

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject appTransBill = data.getDataEntity();
            String entityName = appTransBill.getDataEntityType().getName();
            // Each call queries a single id, so a batch of n bills makes n tracker lookups.
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(entityName,new Long[]{appTransBill.getLong("id")});

            //判断是否下推过划拨通知单
            if(EmptyUtil.isNoEmpty(botpMap)&&botpMap.size()>0){
                msg = entityName.equals("fca_applytransupbill")? fcaBizResource.getErrorUpbillRalbill() :entityName.equals("fca_applytransdownbill")? fcaBizResource.getErrorDownbillRalbill():"";
                // 反审核时，下游单据已下推或生成，不能反审核
                addMessage(data, msg);
            }
        }
    }
}
