/*
 * Submit check for apply transfer bills. It first collects every entry with a sub account across
 * the batch and makes one TransBillHelper.getInnerAccount call, which returns inner accounts
 * grouped by organisation and then by sub account id. Each bill must then be in save status and
 * have a parent organisation and a currency, and its total must be positive. Every entry's
 * accounts must be neither closed nor frozen on the checked side. Finally, the bill's sub accounts
 * must be either all linked or all unlinked to an inner account in the bill currency.
 */
package kd.tmc.fca.business.validate.applytransbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.helper.TransBillHelper;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * 提交校验
 */
public class ApplyTransBillSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds account, amount, organisation and status fields to the base list so the checks
        // below can read them.
        List<String> selector = super.getSelector();
        selector.add("applyamt");
        selector.add("currency");
        selector.add("transamt");
        selector.add("subacct");
        selector.add("pbankacct");//上划行账户
        selector.add("inneracct");//内部账户
        selector.add("amount");//划拨总额
        selector.add("parentorg");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        FcaBizResource fcaBizResource = new FcaBizResource();

        // Stays null when no entry in the batch has a sub account, and then the per-entry inner
        // account match is skipped entirely.
        Map<Object, Map<Object, DynamicObject>> orgInnerAccountMap = null;
        List<DynamicObject> list = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .map((d) -> d.getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> d.getDynamicObject("subacct") != null))
                .collect(Collectors.toList());

        if(!list.isEmpty()) {
            // Collected into a set, so a sub account shared by several entries or bills is looked
            // up only once.
            Set<Object> bankAccountIds = list.stream().map(r -> r.getDynamicObject("subacct").getPkValue()).collect(Collectors.toSet());
            orgInnerAccountMap = TransBillHelper.getInnerAccount(bankAccountIds);
        }

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject applyTransBill = data.getDataEntity();
            String billStatus = applyTransBill.getString("billstatus");
            // Only saved bills are checked further; any other status yields just the status error.
            if (!billStatus.equals(BillStatusEnum.SAVE.getValue())) {
                this.addErrorMessage(data, fcaBizResource.getErrorSubstatus());
            } else {
                //提交时校验母账号资金组织
                DynamicObject parentOrg = applyTransBill.getDynamicObject("parentorg");
                if(parentOrg == null) {
                    this.addErrorMessage(data, ResManager.loadKDString("母账户资金组织不能为空。", "ApplyTransBillSubmitValidator_0", "tmc-fca-business"));
                    // The inner account match needs both the parent organisation and the currency,
                    // so a missing one ends checks of this bill with that single error.
                    continue;
                }

                DynamicObject currency = applyTransBill.getDynamicObject("currency");
                if(currency == null) {
                    this.addErrorMessage(data, ResManager.loadKDString("币种不能为空。", "ApplyTransBillSubmitValidator_1", "tmc-fca-business"));
                    continue;
                }

                DynamicObjectCollection applyTransBillDetl = applyTransBill.getDynamicObjectCollection("entrys");
                BigDecimal applySumAmt = applyTransBill.getBigDecimal("amount");
                // A zero or negative total adds an error but checks continue, so more errors can
                // follow for the same bill.
                if (applySumAmt.compareTo(Constants.ZERO) <= 0) {
                    this.addErrorMessage(data, fcaBizResource.getTipApplysumamtNull());
                }

                int innerAccountCount = 0;
                for (DynamicObject detail: applyTransBillDetl) {

                    if (orgInnerAccountMap != null) {
                        // The outer map is keyed by the parent organisation id and the inner map
                        // by sub account id. An entry counts only if an inner account exists for
                        // that pair and lists the bill currency among its currency entries'
                        // fbasedataid_id values.
                        if(orgInnerAccountMap.containsKey(parentOrg.getPkValue()) && detail.getDynamicObject("subacct") != null) {
                            DynamicObject innerAccount = orgInnerAccountMap.get(parentOrg.getPkValue()).get(detail.getDynamicObject("subacct").getPkValue());
                            if(innerAccount != null) {
                                DynamicObjectCollection currencies = innerAccount.getDynamicObjectCollection("currency");
                                List<Object> currencyIdList = currencies.stream().map(c -> c.get("fbasedataid_id")).collect(Collectors.toList());
                                if(currencyIdList.contains(currency.getPkValue())) {
                                    innerAccountCount++;
                                }
                            }
                        }
                    }
                    DynamicObject pAccount = detail.getDynamicObject("pbankacct");
                    DynamicObject subAccount = detail.getDynamicObject("subacct");
                    // Account status is checked for every entry, whether or not it matched an
                    // inner account.
                    validateAccountStatus(data, pAccount, subAccount);

                }

                // Mixed bills fail: with three entries of which two match, the count 2 differs
                // from 3 and the error is added, while 0 or 3 matches pass.
                if (innerAccountCount != 0 ) {
                    if(innerAccountCount != applyTransBillDetl.size()) {
                        this.addErrorMessage(data, ResManager.loadKDString("划拨单内银行账户必须全部与内部账户有关或者全部无关。", "AbsTransBillValidator_18", "tmc-fca-business"));
                    }
                }
            }
        }
    }

    /**
     * 母账户或子账户状态为已销户 不能操作
     * 上划明细子账户状态为冻结 不能操作
     * 下划明细母账户状态为冻结 不能操作
     */
    public void validateAccountStatus(ExtendedDataEntity data, DynamicObject pAccount, DynamicObject subAccount) {
        // Each failing account adds its own message, so an entry whose parent and sub accounts are
        // both closed yields two errors; the entity name alone picks which freeze rule applies.
        String entityName = data.getDataEntity().getDataEntityType().getName();
        if (pAccount != null) {
            String pAccountStatus = pAccount.getString("acctstatus");
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。",
                                        "AbsTransBillValidator_23", "tmc-fca-business"),
                                pAccount.getString("bankaccountnumber")));
            }
            if (StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue())
                    && StringUtils.equals("fca_applytransdownbill", entityName)) {
                this.addErrorMessage(data,
                        String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。",
                                        "AbsTransBillValidator_24", "tmc-fca-business"),
                                pAccount.getString("bankaccountnumber")));
            }
        }
        // A null sub account raises nothing here, but such an entry is also left out of the inner
        // account count, so it can trigger the mixed-bill error above.
        if (subAccount != null) {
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
