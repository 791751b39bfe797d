/*
 * Checks mother-child account groups before they are saved. It first collects ids across the whole
 * batch and runs one query for enabled groups outside the batch that already use the same mother
 * and child accounts. It also builds an in-batch index keyed by mother account, child account and
 * currency. A second pass over each group then adds errors for empty entries, a company mismatch,
 * repeated child accounts and clashes with stored or batch groups. It adds a warning when a child
 * account's bank category differs from the mother account's.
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

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.errorcode.AcctGroupErrorCode;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * @description 保存校验器
 */
public class AcctGroupSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry, mother account, currency, company, child account and id fields that validate
     * reads to the fields loaded for each entity.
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

    /**
     * Problems are reported through addErrorMessage and addWarningMessage, so every group in the
     * batch is checked and receives its own messages.
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        /*批量查询子账户*/
        Set<Object> sonBankAcctIdSet = Arrays.stream(extendedDataEntities)
                .map(item -> item.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(Collection::stream)
                .map(item -> item.getDynamicObject("bankacct"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());

        /*批量查询母账号*/
        Set<Object> bankAcctIdSet = Arrays.stream(extendedDataEntities)
                .filter(item -> item.getDataEntity().getDynamicObject("accountbank") != null)
                .map(item -> item.getDataEntity().getDynamicObject("accountbank").getLong("id"))
                .collect(Collectors.toSet());

        // Ids of the groups being saved are excluded from the stored-data query, so a group being
        // edited is not reported as clashing with its own saved copy. Ids that EmptyUtil.isNoEmpty
        // rejects are dropped here.
        Set<Object> acctGroupIdSet = Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity().getLong("id")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

        // 1.存量：母子账户在母子账户组中已被指定，指定的数据不能重复保存
        DynamicObjectCollection acctGroups = QueryServiceHelper.query("fca_acctgroup", "id, name, number, accountbank, currency, entrys.bankacct",
                new QFilter[]{
                        new QFilter("id", "not in", acctGroupIdSet)
                                .and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()))
                                .and(new QFilter("entrys.bankacct", "in", sonBankAcctIdSet))
                                .and(new QFilter("accountbank", "in", bankAcctIdSet))
                });
        // Indexes the query rows by mother id, child id and currency id joined with underscores;
        // mother 100, child 200 and currency 1 give "100_200_1". The key built in the entry loop
        // must use the same order and separator. When two stored groups share a key, the merge
        // keeps the first row, so only one clashing group is named.
        Map<String, DynamicObject> acctGroupMap = acctGroups.stream().collect(Collectors.
                toMap(group -> String.valueOf(group.get("accountbank")).concat("_").
                        concat(String.valueOf(group.get("entrys.bankacct"))).
                        concat("_").concat(String.valueOf(group.get("currency"))), group -> group, (e1, e2) -> e1));

        // 2.增量：母子账户在多个母子账户组中被指定，指定的数据需要校验重复指定(母子账号+币种)
        Map<String, List<DynamicObject>> acctGroupNewMap = new HashMap<>(16);
        // Builds the in-batch index in the same key format, appending the group once per child
        // entry when it has a mother account and currency. A list longer than one means the
        // combination is claimed more than once in this save.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            if (data.get("accountbank") == null || data.get("currency") == null) {
                continue;
            }
            String accountBank = data.getDynamicObject("accountbank").getPkValue().toString();
            String currency = data.getDynamicObject("currency").getPkValue().toString();
            DynamicObjectCollection entries = extendedDataEntity.getDataEntity().getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                if (entry.get("bankacct") == null) {
                    continue;
                }
                String entryAcctId = entry.getDynamicObject("bankacct").getPkValue().toString();
                String key = accountBank.concat("_").concat(entryAcctId).concat("_").concat(currency);
                // Creates the list on the first sight of a key, so the computeIfPresent that
                // follows always finds it and appends the group.
                acctGroupNewMap.computeIfAbsent(key, k -> new ArrayList<>());
                acctGroupNewMap.computeIfPresent(key, (k, list) -> {
                    list.add(data);
                    return list;
                });
            }
        }
        // Second pass: checks each group on its own and against both indexes; new error-code and
        // resource objects are made for each group.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            AcctGroupErrorCode acctGroupErrorCode = new AcctGroupErrorCode();
            FcaBizResource fcaBizResource = new FcaBizResource();
            // Child account ids already seen in this group, used for the in-group duplicate check.
            List<Object> acctList = new ArrayList<>();
            /*1.子账户分组管理分录的子账户必录*/
            DynamicObjectCollection entries = (DynamicObjectCollection) dataEntity.get("entrys");
            // An empty entry list is an error, but checking continues so the header checks still
            // run.
            if (entries.isEmpty()) {
                addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONENTEYS_ISNULL().getMessage());
            }
            /*母子关系校验*/
            DynamicObject bankAcct = dataEntity.getDynamicObject("accountbank");//母账号
            DynamicObject currency = dataEntity.getDynamicObject("currency");//账户币种
            DynamicObject company = dataEntity.getDynamicObject("company");//母子账户组法人
            // Without a mother account, currency or company, the remaining checks are skipped for
            // this group, including every per-entry check.
            if (bankAcct == null || currency == null || company == null) {
                continue;
            }
            DynamicObject momCompany = bankAcct.getDynamicObject("company");//母账号法人
            // The group's company must equal the company of its mother account.
            if (!momCompany.getPkValue().equals(company.getPkValue())) {
                addErrorMessage(extendedDataEntity, acctGroupErrorCode.COMPANY_ISDIFF().getMessage());//母子账户组与母账号法人间不一致
            }
            Object catePkValue = null;
            Object cateName = null;
            DynamicObject bank = bankAcct.getDynamicObject("bank");

            // Finds the bank category of the mother account's bank through its financial
            // institution record. cateName and catePkValue stay null when the bank, the record or
            // the category is missing.
            if (bank != null) {
                DynamicObject finorginfo = TmcDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo");


                if (EmptyUtil.isNoEmpty(finorginfo)) {
                    //'银行分类'
                    DynamicObject bankCate = (DynamicObject) finorginfo.get("bank_cate");

                    if (EmptyUtil.isNoEmpty(bankCate)) {
                        cateName = bankCate.get("name").toString();
                        catePkValue = bankCate.getPkValue();
                    }
                }

            }

            for (DynamicObject entry : entries) {
                /*2.校验分录的子账户不能为空，不能是重复分录的子账号*/
                DynamicObject sonBankAcct = (DynamicObject) entry.get("bankacct");//子账号
                // A blank child account adds an error and skips the remaining checks for that
                // entry only.
                if (sonBankAcct == null) {
                    addErrorMessage(extendedDataEntity, acctGroupErrorCode.SONACCT_ISNULL().getMessage());
                    continue;//分录账号为空，继续循环校验分录
                }
                Object entrysAcctId = sonBankAcct.getPkValue();
                String bankaccountnumber = sonBankAcct.get("bankaccountnumber").toString();//子分录账号
                DynamicObject sonBank = (DynamicObject) sonBankAcct.get("bank");
                // Warns without blocking the save when the child account's bank category differs
                // from the mother's. No warning is given when the mother's category name is
                // unknown.
                if (EmptyUtil.isNoEmpty(sonBank)) {

                    DynamicObject sonFinOrgInfo = TmcDataServiceHelper.loadSingle(sonBank.getPkValue(), "bd_finorginfo");

                    if (EmptyUtil.isNoEmpty(sonFinOrgInfo)) {
                        //'银行分类'
                        DynamicObject sonBankCate = (DynamicObject) sonFinOrgInfo.get("bank_cate");
                        if (EmptyUtil.isNoEmpty(sonBankCate)) {
                            Object sonCatePkValue = sonBankCate.getPkValue();


                            if (!sonCatePkValue.equals(catePkValue) && cateName != null) {
                                addWarningMessage(extendedDataEntity, String.format(fcaBizResource.getTipSonacctComfirm(), bankaccountnumber, cateName));

                            }
                        }
                    }


                }
                /*同一母子账户组内子账号不能重复*/
                if (acctList.contains(entrysAcctId)) {
                    // On the first repeated child account the loop stops, so later entries of this
                    // group are not checked for clashes.
                    addErrorMessage(extendedDataEntity, String.format(acctGroupErrorCode.SONACCT_ISREPEAT().getMessage(), bankaccountnumber));
                    break;
                }
                acctList.add(entrysAcctId);
                /*存量：母账号+子账号+币种已被其他母子账户组指定时不能保存*/
                String key = String.valueOf(bankAcct.getPkValue()).concat("_").concat(String.valueOf(entrysAcctId)).concat("_").concat(String.valueOf(currency.getPkValue()));
                // An enabled stored group outside this batch already uses this mother account,
                // child account and currency.
                if (acctGroupMap.containsKey(key)) {
                    DynamicObject accountGroup = acctGroupMap.get(key);
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                            "保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。",
                            "AcctGroupErrorCode_3", "tmc-fca-common")
                            , bankaccountnumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                }
                /*增量：本次保存的多个母子账户组中按母账号+子账号+币种重复指定时不能保存*/
                if (acctGroupNewMap.containsKey(key)) {
                    List<DynamicObject> acctGroupList = acctGroupNewMap.get(key);
                    // A list of one holds only this group itself. With more, one error is added
                    // for each other group in the batch that claims the same key. The filter
                    // compares by identity, so this group is removed however many times it
                    // appears.
                    if (acctGroupList.size() > 1) {
                        List<DynamicObject> list = acctGroupList.stream().filter(group -> group != dataEntity).collect(Collectors.toList());
                        for (DynamicObject accountGroup : list) {
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString(
                                    "保存失败，子账户银行账号：%1$s 币种：%2$s，已被指定为母子账户组%3$s（编号：%4$s）的子账户，不能重复指定。",
                                    "AcctGroupErrorCode_3", "tmc-fca-common")
                                    , bankaccountnumber, currency.getString("name"), accountGroup.getString("name"), accountGroup.getString("number")));
                        }
                    }
                }
            }
        }
    }

}
