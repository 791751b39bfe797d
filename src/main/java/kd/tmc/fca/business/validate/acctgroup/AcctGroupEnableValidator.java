/*
 * Validates account groups before they are enabled and reports problems as error messages per
 * group rather than throwing. It checks that each group has sub-account rows and that the parent
 * account's company matches the group's company. It also checks that no sub account repeats within
 * a group. Finally, no combination of parent account, sub account and currency may already be used
 * by another enabled group in the database or by another group in the same batch. Both cross-group
 * checks compare keys of the form parentId_subId_currencyId, looked up in two maps prepared at the
 * start of validate.
 */
package kd.tmc.fca.business.validate.acctgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.errorcode.AcctGroupErrorCode;

public class AcctGroupEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields that validate reads to those the base class selects.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("accountbank");
        selector.add("currency");
        selector.add("company");
        selector.add("bankacct");
        selector.add("id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        // Collects the ids of every sub account in the batch and, below, of every parent account;
        // together they narrow the database query to groups that can overlap.
        Set<Object> sonBankAcctIdSet = Arrays.stream(extendedDataEntities).map(o -> o.getDataEntity().getDynamicObjectCollection("entrys")).flatMap(Collection::stream)
                .map(o -> o.getDynamicObject("bankacct"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DynamicObject::getPkValue).collect(Collectors.toSet());
        //查询交叉的银行账户id
        Set<Object> bankAcctIdSet = Arrays.stream(extendedDataEntities).filter(o -> o.getDataEntity().getDynamicObject("accountbank") != null)
                .map(o -> o.getDataEntity().getDynamicObject("accountbank").getLong("id")).collect(Collectors.toSet());

        // Ids of the groups being validated are excluded from the query, so a group is never
        // compared with its own saved rows.
        Set<Object> acctGroupIdSet = Arrays.stream(extendedDataEntities).map(o -> o.getDataEntity().getLong("id")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
        //查询其他已启用且子账户与母账户有交叉的账户组
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id, name, number, accountbank, currency, entrys.bankacct", new QFilter[]{
                new QFilter("id", "not in", acctGroupIdSet)
                        .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()))
                        .and(new QFilter("entrys.bankacct", "in", sonBankAcctIdSet))
                        .and(new QFilter("accountbank", "in", bankAcctIdSet))
        });
        //key = "accountbank的value" + "_" + "bankacct的value" + ‘_’ + "币种的value"
        Map<String, DynamicObject> acctGroupMap =
                acctGroups.stream()
                        .collect(
                                Collectors.toMap(a -> String.valueOf(a.get("accountbank")).concat("_").concat(String.valueOf(a.get("entrys.bankacct"))).concat("_").concat(String.valueOf(a.get("currency")))
                                        , a -> a
                                        , (e1, e2) -> e1
                                )
                        );
        // Indexes the groups in this batch by the same key; each list holds every group using that
        // key, and a group that lists one sub account twice appears twice. Example: groups G1 and
        // G2, both with parent 10, sub 20 and currency 1, give key 10_20_1 mapped to [G1, G2].
        Map<String, List<DynamicObject>> acctGroupNewMap = new HashMap<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            if (data.get("accountbank") != null && data.get("currency") != null) {
                String accountBank = data.getDynamicObject("accountbank").getPkValue().toString();
                String currency = data.getDynamicObject("currency").getPkValue().toString();

                DynamicObjectCollection entries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entries) {
                    if (entry.get("bankacct") != null) {
                        String entryAcctId = entry.getDynamicObject("bankacct").getPkValue().toString();
                        String key = accountBank.concat("_").concat(entryAcctId).concat("_").concat(currency);
                        // computeIfAbsent creates the list and computeIfPresent then appends to
                        // it, so each pass adds the group exactly once.
                        acctGroupNewMap.computeIfAbsent(key, k -> new ArrayList<>());
                        acctGroupNewMap.computeIfPresent(key, (k, v) -> {
                            v.add(data);
                            return v;
                        });


                    }
                }
            }
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            AcctGroupErrorCode acctGroupErrorCode = new AcctGroupErrorCode();
            List<Object> acctList = new ArrayList<>();
            DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get("entrys");
            // An empty row collection is reported but checking goes on, so the company check below
            // still runs.
            if (entries.isEmpty()) {
                // 子分录为空
                this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONENTEYS_ISNULL().getMessage());
            }
            //判断母公司和主公司是否相同
            DynamicObject bankAcct = dataEntity.getDynamicObject("accountbank");
            DynamicObject currency = dataEntity.getDynamicObject("currency");
            DynamicObject company = dataEntity.getDynamicObject("company");
            // Without a parent account, currency or company no key can be built, so the remaining
            // checks are skipped for this group.
            if (bankAcct == null || currency == null || company == null) {
                continue;
            }
            DynamicObject momCompany = bankAcct.getDynamicObject("company");
            // The parent account's company must equal the group's company; a mismatch adds an
            // error, but the row checks still run.
            if (!momCompany.getPkValue().equals(company.getPkValue())) {
                this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.COMPANY_ISDIFF().getMessage());
            }
            for (DynamicObject entry : entries) {
                DynamicObject sonBankAcct = entry.getDynamicObject("bankacct");
                if (sonBankAcct == null) {
                    // 子账户为空
                    this.addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONACCT_ISNULL().getMessage());
                    continue;
                }
                Object entrysAcctId = sonBankAcct.getPkValue();
                String bankaccountnumber = sonBankAcct.get("bankaccountnumber").toString();
                // The first repeated sub account is reported and the loop stops, so rows after it
                // are not checked against other groups.
                if (acctList.contains(entrysAcctId)) {
                    this.addErrorMessage(extendedDataEntity, String.format(acctGroupErrorCode.SONACCT_ISREPEAT().getMessage(), bankaccountnumber));
                    // 子账户重复
                    break;
                } else {
                    acctList.add(entrysAcctId);
                    String key = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entrysAcctId)).concat("_").concat(String.valueOf(currency.getPkValue()));
                    // acctGroupMap holds the first row found for each key among other enabled
                    // groups; the message names the sub account number, the currency name and that
                    // group's name and number.
                    if (acctGroupMap.containsKey(key)) {
                        DynamicObject accountGroup = acctGroupMap.get(key);
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common")
                                , bankaccountnumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                    }
                    if (acctGroupNewMap.containsKey(key)) {
                        List<DynamicObject> acctGroupList = acctGroupNewMap.get(key);
                        // A size of 1 means only this group uses the key. Otherwise each other
                        // group in the list gets its own message. The filter compares ids, so list
                        // entries with the same id as this group are dropped. Continuing the
                        // example, G1 is reported against G2 and G2 against G1.
                        if (acctGroupList.size() > 1) {
                            //与页面重复数据
                            List<DynamicObject> list = acctGroupList.stream().filter(a -> a.getLong("id") != dataEntity.getLong("id")).collect(Collectors.toList());
                            for (DynamicObject accountGroup : list) {
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。", "AcctGroupErrorCode_3", "tmc-fca-common")
                                        , bankaccountnumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                            }
                        }
                    }

                }
            }
        }
    }
}
