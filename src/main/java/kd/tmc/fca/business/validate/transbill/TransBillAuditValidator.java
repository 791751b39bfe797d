/*
 * Checks before audit that a transfer bill's account group is enabled and that its parent account
 * and every entry's subaccount can still be used. Errors are added without skipping ahead, so one
 * bill can collect several messages, such as a disabled group plus a closed subaccount.
 * validateAccountStatus is called once for the parent with the subaccount null, then once per
 * entry with the parent null, so each call checks exactly one account.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

public class TransBillAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Loads the bank account, entry, subaccount and group fields that validate reads, on top
        // of the parent's list.
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("entrys");
        selector.add("subacct");
        selector.add("acctgrpid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject transBill = extendedDataEntity.getDataEntity();
            DynamicObject accountBank = transBill.getDynamicObject("accountbank");
            DynamicObject accountGroup = transBill.getDynamicObject("acctgrpid");
            // A disabled group is reported, but the account checks below still run for the same
            // bill.
            if (!accountGroup.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("母子组已经禁用。", "TransBillSubmitValidator_3", "tmc-fca-business"));
            }
            // 判断母账户状态
            validateAccountStatus(extendedDataEntity, accountBank, null);
            // 判断各明细子账户状态
            DynamicObjectCollection entries = transBill.getDynamicObjectCollection("entrys");
            // Each entry's subaccount is checked on its own, so two closed subaccounts give two
            // messages.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                validateAccountStatus(extendedDataEntity, null, subAcct);
            }
        }

    }
    /**
     * 判断母子账户状态
     */
    public void validateAccountStatus(ExtendedDataEntity data, DynamicObject pAccount, DynamicObject subAccount) {
        // The bill's entity name decides below which side's freeze blocks the operation.
        String entityName = data.getDataEntity().getDataEntityType().getName();
        //判断母账户状态
        if (pAccount != null) {
            String pAccountStatus = pAccount.getString("acctstatus");
            // A closed parent account blocks every bill type.
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                super.addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_23", "tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
            //下拨单母账户冻结时不能操作
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transdownbill", entityName)) {
                // A frozen parent only blocks fca_transdownbill; on fca_transupbill a frozen
                // parent passes.
                super.addErrorMessage(data, String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_24", "tmc-fca-business"), pAccount.getString("bankaccountnumber")));
            }
        }
        //判断子账户状态
        if (subAccount != null) {
            // Closed and frozen are tested separately, but a status can match only one of them, so
            // each account adds at most one message.
            String subAccountStatus = subAccount.getString("acctstatus");
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                super.addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_25", "tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
            //上拨单时如果子账户被冻结不能操作
            if (StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue()) && StringUtils.equals("fca_transupbill", entityName)) {
                // A frozen subaccount only blocks fca_transupbill, mirroring the parent rule; e.g.
                // a frozen subaccount on fca_transdownbill adds no message.
                super.addErrorMessage(data, String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_26", "tmc-fca-business"), subAccount.getString("bankaccountnumber")));
            }
        }
    }
}
