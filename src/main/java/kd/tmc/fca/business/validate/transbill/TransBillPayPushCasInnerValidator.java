/*
 * Checks transfer bills before they are pushed for internal accounts, recording every failed rule
 * as an error on that bill instead of stopping at the first one. getSelector adds the fields from
 * TransBillPushHelper to the parent's field list, and validate then reads the status, the entry
 * rows and each entry's company from each bill. Only entities of type fca_transupbill or
 * fca_transdownbill are checked, so a bill of any other type passes with no errors.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 内部账户，划拨单下推时校验
 */
public class TransBillPayPushCasInnerValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // No early exit: one bill can collect several different errors, and the loop goes on to
        // the next bill.
        for (ExtendedDataEntity transBill : dataEntity) {
            DynamicObject info = transBill.getDataEntity();
            // 已付款状态校验
            String name = info.getDataEntityType().getName();
            if ("fca_transupbill".equals(name) || "fca_transdownbill".equals(name)) {
                // The constant is on the left of equals, so a null billstatus also fails the check
                // and adds the error.
                if (!BillStatusEnum.PAYED.getValue().equals(info.getString("billstatus"))) {
                    this.addErrorMessage(transBill, ResManager.loadKDString("划拨单非已付款状态。",
                            "TransBillPayPushCasValidator_10", "tmc-fca-business"));
                }
                // 展示内部金融机构的核算组织
                DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entries) {
                    DynamicObject subOrg = entry.getDynamicObject("subacct_company");
                    // Checked per entry, so a bill with two entries whose companies fail gets this
                    // message twice.
                    if (!SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id"))) {
                        this.addErrorMessage(transBill, ResManager.loadKDString("启用展示内部金融机构开立的内部账户才允许下推。",
                                "TransBillPayPushCasValidator_12", "tmc-fca-business"));
                    }
                    // 是否生成了内部户回单
                    if (entry.getBoolean("isinneracccashbill")) {
                        this.addErrorMessage(transBill, ResManager.loadKDString("划拨单已生成内部户回单。",
                                "TransBillPayPushCasValidator_105", "tmc-fca-business"));
                    }
                }

                // 是否内部账户划拨
                if (!TransBillHelper.isInnerAcctTrans(info)) {
                    this.addErrorMessage(transBill, ResManager.loadKDString("子账户内部账号为空或者是否下推内部金融为否。",
                            "TransBillPayPushCasValidator_11", "tmc-fca-business"));
                }
            }
        }
    }
}
