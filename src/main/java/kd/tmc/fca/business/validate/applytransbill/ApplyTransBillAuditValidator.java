/*
 * Audit check for apply transfer bills that rejects a bill when an entry's parent or sub bank
 * account is closed, or is frozen on the side that matters for the bill's direction. getSelector
 * adds the account fields so they are loaded. validate walks every entry of "entrys", and
 * validateAccountStatus raises the errors, using the bill's entity name to tell up bills from down
 * bills.
 */
package kd.tmc.fca.business.validate.applytransbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

/**
 * 审核校验
 */
public class ApplyTransBillAuditValidator  extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the base field list rather than replacing it, so the fields the parent validator
        // needs stay loaded.
        List<String> selector = super.getSelector();
        selector.add("applyamt");
        selector.add("currency");
        selector.add("transamt");
        selector.add("subacct");
        selector.add("pbankacct");//上划行账户
        selector.add("inneracct");//内部账户
        return selector;
    }
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject applyTransBill = data.getDataEntity();
            // One entity can collect several errors, one per failing entry and account, because
            // nothing stops the loop after the first.
            DynamicObjectCollection entries = applyTransBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                DynamicObject pAccount = entry.getDynamicObject("pbankacct");
                DynamicObject subAccount = entry.getDynamicObject("subacct");
                validateAccountStatus(data,pAccount,subAccount);
            }
        }
    }


    /**
     * 母账户或子账户状态为已销户 不能操作
     * 上划明细子账户状态为冻结 不能操作
     * 下划明细母账户状态为冻结 不能操作
     */
    public void validateAccountStatus(ExtendedDataEntity data,DynamicObject pAccount , DynamicObject subAccount){
        // The entity name decides which freeze rule applies: down bills check the parent account
        // and up bills check the sub account.
        String entityName = data.getDataEntity().getDataEntityType().getName();
        // A null account on an entry is skipped, so an entry with no parent account raises no
        // parent-account error.
        if (pAccount != null) {
            String pAccountStatus = pAccount.getString("acctstatus");
            // A closed account is rejected for both bill types.
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。",
                                        "AbsTransBillValidator_23", "tmc-fca-business"),
                                pAccount.getString("bankaccountnumber")));
            }
            // For example, a frozen parent account fails on a fca_applytransdownbill but passes on
            // a fca_applytransupbill.
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue())
                && StringUtils.equals("fca_applytransdownbill", entityName)) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。",
                                        "AbsTransBillValidator_24", "tmc-fca-business"),
                                pAccount.getString("bankaccountnumber")));
            }
        }
        if (subAccount != null) {
            // Mirrors the parent checks: a closed account always fails, and a frozen one fails
            // only on fca_applytransupbill.
            String subAccountStatus = subAccount.getString("acctstatus");
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。",
                                        "AbsTransBillValidator_25", "tmc-fca-business"),
                                subAccount.getString("bankaccountnumber")));
            }
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue())
                && StringUtils.equals("fca_applytransupbill", entityName)) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。",
                                        "AbsTransBillValidator_26", "tmc-fca-business"),
                                subAccount.getString("bankaccountnumber")));
            }
        }
    }
}
