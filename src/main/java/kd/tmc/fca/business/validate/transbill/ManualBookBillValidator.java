/*
 * Checks, bill by bill, whether a paid transfer bill may still be booked by hand into the bank
 * journal. Each bill passes three ordered gates: it must be in paid status, it must not be an
 * inner-account transfer, and it must have successfully paid entries that are not all already in
 * cas_bankjournal. The first gate that fails adds one error and moves on to the next bill, so the
 * journal query only runs for bills that cleared the cheaper checks.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

public class ManualBookBillValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        // Adds the push helper's fields to the parent's list, so each bill arrives with both sets
        // loaded.
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }
    
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            
            if(!BillStatusEnum.PAYED.getValue().equals(bill.getString("billstatus"))){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("划拨单非已付款状态。", "TransBillPayPushCasValidator_10", "tmc-fca-business"));
                continue;
            }

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
            if(TransBillHelper.isInnerAcctTrans(bill)){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部账户不需要登账，在内部金融登账。", "ManualBookBillValidator_0", "tmc-fca-business"));
                continue;
            }

            // Collects the keys of entries whose pay status is paid-success, since only these can
            // have journal rows; failed or pending entries are left out of the lookup.
            List<Object> sourceIdList = entries.stream().filter(e->FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(e.getString("paystatus")))
            .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            if(sourceIdList.isEmpty()){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有交易成功的明细。", "ManualBookBillValidator_1", "tmc-fca-business"));
                continue;
            }
            // Journal rows are matched on this bill's entity type as well as the entry key, so
            // keys from another bill type do not count.
            QFilter filter = new QFilter("sourcebilltype", "=", bill.getDataEntityType().getName());
            filter.and("sourcebillentryid", "in", sourceIdList);
            Set<Object> existSourceIdSet = new HashSet<>();
            DynamicObjectCollection bankJourData = QueryServiceHelper.query("cas_bankjournal", "sourcebillentryid", filter.toArray(), "");
            existSourceIdSet.addAll((bankJourData.stream().map(d->d.get("sourcebillentryid"))).collect(Collectors.toSet()));
            // The query only returns keys taken from sourceIdList, and the set folds duplicate
            // journal rows, so equal sizes mean every successful entry is already journaled; e.g.
            // 3 successful entries with 2 journaled pass, 3 with 3 fail.
            if(sourceIdList.size() == existSourceIdSet.size()){
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("划拨单已经登记日记账。", "ManualBookBillValidator_2", "tmc-fca-business"));
                continue;
            }
        }
    }

}
