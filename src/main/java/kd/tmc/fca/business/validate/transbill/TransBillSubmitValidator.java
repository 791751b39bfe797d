/*
 * Runs the submit checks for transfer bills in a batch and attaches an error message to each bill
 * that fails a rule. getSelector adds the source-link fields that the comparison and duplicate
 * checks read. validate first does the batch-wide work: entry-rule results, organization
 * initialization sets, per-organization parameters, duplicate source entries, and two B+ trees
 * keyed by source header and entry ids. It compares those trees once through CompareServiceImpl.
 * It then walks each bill, checking status, account group, account status, initialization, the
 * comparison results, each entry's payment channel and bank info, and the payment-flag rules for
 * pushed bills.
 */
package kd.tmc.fca.business.validate.transbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.compare.BPlusTree;
import kd.tmc.fca.common.compare.CompareData;
import kd.tmc.fca.common.compare.CompareResult;
import kd.tmc.fca.common.compare.CompareService;
import kd.tmc.fca.common.compare.CompareServiceImpl;
import kd.tmc.fca.common.enums.FcaTransSourceTypeEnum;
import kd.tmc.fca.common.enums.SymbolEnum;
import kd.tmc.fca.common.helper.CountryHelper;
import kd.tmc.fca.common.helper.TransBillPushHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 单据提交校验器
 */
public class TransBillSubmitValidator extends AbsTransBillValidator {

    @Override
    public List<String> getSelector(){
        // The list returned by the superclass must accept additions, because the push-helper
        // selectors and the source-link fields are appended to it in place.
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("sourcetype");
        //源单比对及重复下推校验需要
        selector.add("sourcebillid");
        selector.add("entrys.e_sourcebillentryid");
        return selector;
    }

    /**
     * The batch queries and the comparison run once before the per-bill loop, so each bill only
     * does lookups. A bill stops at its first blocking failure: wrong status, a failed entry rule
     * or an uninitialized company. Other failures add a message and let the checks go on, so one
     * bill can collect several messages.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 明细规则校验结果
        Map<ExtendedDataEntity, Pair<Boolean, String>> pairMap = validateEntryRule(dataEntity);
        // 所有组织
        Set<Long> orgIds = getAllOrgIds(dataEntity);
        // 已初始化的组织
        Set<Long> orgIsInnit = getAllOrgIsInnit(orgIds);
        // 按组织加载的参数
        Map<Long, Boolean> stringBooleanMap = loadBatchAppParameterByOrg(orgIds);
        // The entity type is read from the first bill only, so the array must be non-empty and
        // every bill in it must share one type; that type picks the source entity and the
        // duplicate-query entity.
        BillEntityType billEntityType = (BillEntityType) dataEntity[0].getDataEntity().getDataEntityType();
        String entityName = billEntityType.getName();

        // Only bills whose sourcetype is GENERATE or ROUNDINGAMOUNT reach source comparison.
        // Entries whose source entry id EmptyUtil treats as empty are dropped, and ids repeated
        // across bills stay in the list.
        List<Long> eSourceBillEntryIdList = Arrays.stream(dataEntity)
                .filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype"))
                    || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                .map( d -> d.getDataEntity().getDynamicObjectCollection("entrys"))
                .flatMap(e -> e.stream().filter(d -> EmptyUtil.isNoEmpty(d.getLong("e_sourcebillentryid")))
                        .map(d -> d.getLong("e_sourcebillentryid"))).collect(Collectors.toList());

        // These are the ids of the same bills, passed to repeatCheck so that a bill in this batch
        // is not reported as a duplicate of itself.
        List<Long> idList = Arrays.stream(dataEntity)
                .filter(d -> FcaTransSourceTypeEnum.GENERATE.getValue().equals(d.getDataEntity().getString("sourcetype"))
                        || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(d.getDataEntity().getString("sourcetype")))
                .map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());

        // 重复下推校验
        List<Long> existsEntryIdList = repeatCheck(idList, eSourceBillEntryIdList, entityName);

        // Both trees use the same keys: the source header id for header checks and the source
        // entry id for entry checks. This lets the comparison pair expected values with the actual
        // source values, and the result tree is later searched with those same ids.
        BPlusTree<Long, CompareData> sourceTree = buildSourceTree(entityName, eSourceBillEntryIdList);
        BPlusTree<Long, CompareData> targetTree = buildTargetTree(dataEntity);
        // 校验服务
        CompareService compareService = new CompareServiceImpl(sourceTree, targetTree);
        BPlusTree<Long, CompareResult> resultTree = compareService.invoke();

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // 状态校验
            Object billStatus = data.get("billstatus");
            String sourceType = data.getString("sourcetype");
            // A bill not in SAVE status gets only this message; its other checks are skipped.
            if (!BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有暂存状态单据才能提交。", "TransBillSubmitValidator_0", "tmc-fca-business"));
                continue;
            }
            // 0. 校验账户组是否启用
            DynamicObject accountGroup = data.getDynamicObject("acctgrpid");
            // A disabled account group adds a message but does not stop the other checks on this
            // bill.
            if (accountGroup != null && !accountGroup.getBoolean("enable")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("母子组已经禁用。", "TransBillSubmitValidator_3", "tmc-fca-business"));
            }
            // 0. 所属组织
            DynamicObject company = data.getDynamicObject("company");
            // The company is cast straight to a Long key, so every bill reaching here must carry a
            // company.
            Long companyId = (Long) company.getPkValue();
            // 0. 账户状态校验
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            //账户状态校验（母账户是否冻结或已销户）
            this.validateAccountStatus(extendedDataEntity, accountBank, null);

            // Entry-rule failures stop the bill here, after any account-group and parent-account
            // messages already added above.
            if (pairMap != null) {
                Pair<Boolean, String> pair = pairMap.get(extendedDataEntity);
                if (pair != null && !pair.getLeft()) {
                    addErrorMessage(extendedDataEntity, pair.getRight());
                    continue;
                }
            }
            // 0. 组织初始化校验
            if (stringBooleanMap.get(companyId) && (CollectionUtils.isEmpty(orgIsInnit) || !orgIsInnit.contains(companyId))) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请先完成【%1$s】的申请公司【%2$s】初始化。", "TransBillSubmitValidator_1", "tmc-fca-business"), accountBank.get("number"), company.get("name")));
                continue;
            }
            //若来源类型为依据生成或者舍入调整，则与源单做比对校验
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                // 0. 源单状态校验
                Long sourceBillId = data.getLong("sourcebillid");
                // Results are keyed by source header id, so every bill pushed from the same source
                // comes back here; the primary-key match keeps only this bill's results.
                for (CompareResult compareResult : resultTree.search(sourceBillId)) {
                    if (Objects.equals(data.getPkValue(), compareResult.getId())) {
                        // Source-side results are labeled with the field name from the source
                        // entity's metadata, for example the source bill status. The continue only
                        // moves to the next result and does not skip the bill.
                        if (compareResult.isCheckSource()) {
                            String fieldName = EntityMetadataCache.getDataEntityType(getSourceEntityName(entityName)).getProperties().get(compareResult.getFieldKey()).getDisplayName().getLocaleValue();
                            String message = String.format(ResManager.loadKDString("源单%1$s必须%2$s%3$s。", "CompareValidator_1", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                            addErrorMessage(extendedDataEntity, message);
                            continue;
                        }
                        // Other header results use the field name from this bill's own entity
                        // type.
                        String fieldName = billEntityType.getProperties().get(compareResult.getFieldKey()).getDisplayName().getLocaleValue();
                        String message = String.format(ResManager.loadKDString("%1$s必须%2$s%3$s。", "CompareValidator_0", "tmc-fca-business"), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                        addErrorMessage(extendedDataEntity, message);
                    }
                }
            }
            // Set when any entry uses the bank-enterprise channel, so the header bank info is
            // checked once after the entry loop.
            boolean existBei = Boolean.FALSE;
            // 1. 明细支付渠道合法性校验
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);
                Long sourceBillEntryId = entry.getLong("e_sourcebillentryid");
                // An entry whose source entry is already referenced by a bill outside this batch
                // gets a duplicate-push message with its 1-based row number. Its other entry
                // checks are skipped.
                if (existsEntryIdList.contains(sourceBillEntryId)) {
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("明细第%1$d条重复下推。", "CompareValidator_4", "tmc-fca-business"), (i + 1)));
                    continue;
                }
                // 0. 子账户状态校验
                DynamicObject subAcct = entry.getDynamicObject("subacct");
                this.validateAccountStatus(extendedDataEntity,null, subAcct);
                DynamicObject subAcctCompany = entry.getDynamicObject("subacct_company");
                // Entries without a sub-account company skip the initialization, channel and
                // comparison checks below; only the sub-account status check above applies to
                // them.
                if (!EmptyUtil.isEmpty(subAcctCompany)) {
                    Long subAcctCompanyId = (Long) subAcctCompany.getPkValue();
                    // 0. 组织初始化校验
                    if (stringBooleanMap.get(subAcctCompanyId) && (CollectionUtils.isEmpty(orgIsInnit) || !orgIsInnit.contains(subAcctCompanyId))) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请先完成【%1$s】的申请公司【%2$s】初始化。", "TransBillSubmitValidator_1", "tmc-fca-business"), subAcct.get("number"), subAcctCompany.get("name")));
                        continue;
                    }
                    String payChanel = entry.getString("paychanel");
                    // 如果是银企互联
                    if ("bei".equalsIgnoreCase(payChanel)) {
                        existBei = Boolean.TRUE;
                        //1.2校验银企互联校验规则
                        DynamicObject entryCountry = entry.getDynamicObject("entrycountry");
                        String entryProvinceTxt = entry.getString("entryprovince");
                        String entryCityTxt = entry.getString("entrycity");
                        String entryAcctNumber = subAcct.getString("bankaccountnumber");
                        // The entry's bank country, province and city are checked, and the
                        // sub-account's bank account number is used in the message.
                        checkRecBankInfo(extendedDataEntity,entryAcctNumber, entryCountry, entryProvinceTxt, entryCityTxt);
                        // 1.3 若明细支付渠道为银企互联，支付标识类别（payflag.type）为主动则转账附言必填。异常：支付渠道为银企互联的主动付款，转账附言不能为空。
                        DynamicObject payflag = data.getDynamicObject("payflag");
                        // The flag type is read from the header, so with type "0" every
                        // bank-enterprise entry with an empty usage adds its own copy of the
                        // message.
                        if (payflag != null && "0".equals(payflag.getString("type"))) {
                            // 转账附言
                            String usage = entry.getString("usage");
                            if (usage==null || "".equals(usage)) {
                                addErrorMessage(extendedDataEntity, ResManager.loadKDString("支付渠道为银企互联的主动付款，转账附言不能为空。", "TransBillSubmitValidator_2", "tmc-fca-business"));
                            }
                        }
                    }
                    // 0. 来源为依据生成
                    if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                        // Entry-level comparison runs only for GENERATE. This matches
                        // buildTargetTree, which inserts entry amounts only for that source type,
                        // so ROUNDINGAMOUNT bills have no entry results.
                        for (CompareResult compareResult : resultTree.search(sourceBillEntryId)) {
                            if (Objects.equals(entry.getPkValue(), compareResult.getId())) {
                                String fieldName = entry.getDataEntityType().getProperties().get(compareResult.getFieldKey()).getDisplayName().getLocaleValue();
                                String message = String.format(ResManager.loadKDString("明细第%1$d条%2$s必须%3$s%4$s。", "CompareValidator_2", "tmc-fca-business"), (i + 1), fieldName, compareResult.getSymbolEnum().getName(), compareResult.getDisplayName());
                                addErrorMessage(extendedDataEntity, message);
                            }
                        }
                    }
                }
            }
            // 2. 存在银企互联明细时，校验母账户对应银行的国家地区、省份（银企）、城市（银企）信息
            if (existBei) {
                // The header location is checked against the parent account's number, and only
                // when at least one entry used the bank-enterprise channel.
                DynamicObject headCountry = data.getDynamicObject("country");
                String provinceTxt = data.getString("province");
                String cityTxt = data.getString("city");
                checkRecBankInfo(extendedDataEntity,accountBank.getString("number"),headCountry,provinceTxt,cityTxt);
            }
            //3.被动付款入账下推生成的下拨单，付款标识类别（payflag.type）必须为被动。
            //4.收款入账中心下推生成的上划单，付款标识类别（payflag.type）必须为被动。
            this.validateDownIntelSourceType(data,extendedDataEntity);
            this.validateUpIntelSourceType(data,extendedDataEntity);
        }
    }

    /**
     * Builds the actual source values. With no source entry ids, it skips the query and returns an
     * empty tree.
     */
    private BPlusTree<Long, CompareData> buildSourceTree(String entityName, List<Long> eSourceBillEntryIdList) {
        BPlusTree<Long, CompareData> sourceTree = new BPlusTree<>();
        if (!eSourceBillEntryIdList.isEmpty()) {
            // Source rows are fetched from the application entity matching this bill type,
            // filtered by the collected source entry ids.
            DynamicObjectCollection sourceBills = QueryServiceHelper.query(getSourceEntityName(entityName), "id, currency, currency.amtprecision, billstatus, currency.name, entrys.id, entrys.transamt", new QFilter[]{new QFilter("entrys.id", "in", eSourceBillEntryIdList)});
            // For every returned row, billstatus and currency are inserted under the header id,
            // and the entry amount under the entry id.
            for (DynamicObject sourceBill : sourceBills) {
                // billstatus
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("billstatus", sourceBill.getString("billstatus")));
                // currency
                sourceTree.insert(sourceBill.getLong("id"), new CompareData("currency", sourceBill.getLong("currency"), sourceBill.getString("currency.name")));
                // entry.transamt
                BigDecimal sourceAmount = sourceBill.getBigDecimal("entrys.transamt").setScale(sourceBill.getInt("currency.amtprecision"), RoundingMode.HALF_UP);
                sourceTree.insert(sourceBill.getLong("entrys.id"), new CompareData("transamt", sourceBill.getBigDecimal("entrys.transamt"), sourceAmount));
            }
        }
        return sourceTree;
    }

    /**
     * Builds the expected values from the bills being submitted, keyed by the source ids those
     * bills reference, for the bills that have a GENERATE or ROUNDINGAMOUNT sourcetype.
     */
    private BPlusTree<Long, CompareData> buildTargetTree(ExtendedDataEntity[] dataEntity) {
        BPlusTree<Long, CompareData> targetTree = new BPlusTree<>();
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObject currency = bill.getDynamicObject("currency");
            // A bill without a currency is compared with a null currency id.
            Object currencyId = (currency == null) ? null : currency.getPkValue();
            String sourceType = bill.getString("sourcetype");
            if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType) || FcaTransSourceTypeEnum.ROUNDINGAMOUNT.getValue().equals(sourceType)) {
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
                // Header checks are added only when the bill has a source header id. Each one
                // carries the bill's own primary key, so validate can match results back to it.
                if (EmptyUtil.isNoEmpty(bill.getLong("sourcebillid"))) {
                    // single: billstatus
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "billstatus", BillStatusEnum.AUDIT.getValue(), BillStatusEnum.AUDIT.getName(), true));
                    // currency
                    targetTree.insert(bill.getLong("sourcebillid"), new CompareData(bill.getPkValue(), "currency", currencyId, SymbolEnum.EQUALS));
                }
                // Only GENERATE bills add the entry amount check, which requires the amount to be
                // less than or equal to the source entry amount.
                if (FcaTransSourceTypeEnum.GENERATE.getValue().equals(sourceType)) {
                    // entry: transamt
                    for (DynamicObject entry : entries) {
                        if (EmptyUtil.isNoEmpty(entry.getLong("e_sourcebillentryid"))) {
                            targetTree.insert(entry.getLong("e_sourcebillentryid"), new CompareData(entry.getPkValue(), "transamt", entry.getBigDecimal("transamt"), SymbolEnum.LESS_EQUALS));
                        }
                    }
                }
            }
        }
        return targetTree;
    }

    /**
     * Applies only to down bills whose sourcetype is paypassive and whose payment flag is set; any
     * flag type other than "1" adds the message.
     */
    private void validateDownIntelSourceType(DynamicObject info,ExtendedDataEntity dataEntity) {
        String meteName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if("fca_transdownbill".equals(meteName) && "paypassive".equals(sourceBillType) && paymentEntity!=null) {
            String type = paymentEntity.getString("type");
            // 支取标识类别
            if (!"1".equals(type)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("被动付款入账下推生成的下拨单，属已发生的下拨业务，付款标识类别必须置为被动，以免重复支付", "AbsTransBillValidator_27", "tmc-fca-business"));
            }
        }
    }
    /**
     * Applies only to up bills whose sourcetype is recinitiative and whose payment flag is set;
     * any flag type other than "1" adds the message.
     */
    private void validateUpIntelSourceType(DynamicObject info,ExtendedDataEntity dataEntity) {
        String meteName = info.getDynamicObjectType().getName();
        String sourceBillType = info.getString("sourcetype");
        DynamicObject paymentEntity = info.getDynamicObject("payflag");
        if("fca_transupbill".equals(meteName) && "recinitiative".equals(sourceBillType) && paymentEntity!=null) {
            String type = paymentEntity.getString("type");
            // 支取标识类别
            if (!"1".equals(type)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("收款入账中心下推生成的上划单，属已发生的上划业务，付款标识类别必须置为被动，以免重复支付", "AbsTransBillValidator_28", "tmc-fca-business"));
            }
        }

    }

    /**
     * Either account may be null and is then skipped, so callers pass the parent and the
     * sub-account in separate calls. A closed status fails for any bill type. A frozen status
     * fails only for the parent on a down bill and for the sub-account on an up bill.
     */
    private void validateAccountStatus(ExtendedDataEntity data,DynamicObject pAccount, DynamicObject subAccount) {
        //  母账户或子账户为已销户状态时提示；
        //  单据为下拨单且母账户为冻结状态时提示；
        //  单据为上划单且子账户为冻结状态时提示。
        String entityName=data.getDataEntity().getDataEntityType().getName();
        if(pAccount!= null ) {
            String pAccountStatus = pAccount.getString("acctstatus");
            //VALIDATE-CONFIG: 【申请实体/账户状态】为已销户的【母子账户】账户类型为上划或下拨的业务提供提示
            if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
                addErrorMessage(data,String.format(ResManager.loadKDString("母账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_23", "tmc-fca-business"),pAccount.getString("bankaccountnumber")));
            }
            //VALIDATE-CONFIG: 【申请实体/账户状态】为冻结的【母子账户】且单据类型为下拨单时为提供提示
            if(StringUtils.equals(pAccountStatus, BankAcctStatusEnum.FREEZE.getValue())&&StringUtils.equals("fca_transdownbill",entityName)){
                addErrorMessage(data,String.format(ResManager.loadKDString("母账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_24", "tmc-fca-business"),pAccount.getString("bankaccountnumber")));
            }
        }
        if(subAccount!= null){
            String subAccountStatus = subAccount.getString("acctstatus");
            //VALIDATE-CONFIG: 【申请实体/账户状态】为已销户的【子账户】账户类型为上划或下拨的业务提供提示
            if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.CLOSED.getValue())){
                addErrorMessage(data,String.format(ResManager.loadKDString("子账户（%1s）账户状态为已销户，无法操作。", "AbsTransBillValidator_25", "tmc-fca-business"),subAccount.getString("bankaccountnumber")));
            }
            //VALIDATE-CONFIG: 【申请实体/账户状态】为冻结的【子账户】且单据类型为上划单时为提供提示
            if(StringUtils.equals(subAccountStatus, BankAcctStatusEnum.FREEZE.getValue())&&StringUtils.equals("fca_transupbill",entityName)){
                addErrorMessage(data,String.format(ResManager.loadKDString("子账户（%1s）账户状态为冻结，无法操作。", "AbsTransBillValidator_26", "tmc-fca-business"),subAccount.getString("bankaccountnumber")));
            }
        }
    }

    /**
     * 校验银企互联校验规则
     * @param data   校验数据
     * @param bankAcctNumber   银行账号
     * @param country   国家地区
     * @param provinceTxt   省份
     * @param cityTxt   城市
     */
    private void checkRecBankInfo(ExtendedDataEntity data,String bankAcctNumber,DynamicObject country,String provinceTxt,String cityTxt) {
        // 1、判断国家地区是否有值
        if(country==null){
            // A missing country adds its message, and the mainland check below still runs.
            addErrorMessage(data, String.format(ResManager.loadKDString("操作失败，银行账户（%1$s）对应银行的国家地区信息不完善，请到【行名行号】维护之后重新选择。", "TransBillSubmitValidatorErr_1", "tmc-fca-business"),bankAcctNumber));
        }
        boolean isChinaMainland = CountryHelper.isChina(country);
        // For a country that CountryHelper treats as China, an empty province or an empty city
        // adds a single message.
        if (isChinaMainland && ( EmptyUtil.isEmpty(provinceTxt) || EmptyUtil.isEmpty(cityTxt))) {
            addErrorMessage(data, String.format(ResManager.loadKDString("操作失败，银行账户（%1$s）对应银行的省份（银企）、城市（银企）信息不完善，请到【行名行号】维护之后重新选择。", "TransBillSubmitValidatorErr_0", "tmc-fca-business"),bankAcctNumber));
        }
    }
    /**
     * Any entity name other than the up bill maps to the down application, so the mapping depends
     * on the batch holding only these two bill types.
     */
    private String getSourceEntityName(String entityName) {
        // 上划单 - 上划申请
        if ("fca_transupbill".equals(entityName)) {
            return "fca_applytransupbill";
        }
        // 下拨单 - 下拨申请
        return "fca_applytransdownbill";
    }

    /**
     * Queries the same bill entity, not the application, for bills outside the current batch whose
     * entries reference any of the given source entry ids. The returned ids can repeat when
     * several entries or bills point to the same source entry.
     */
    private List<Long> repeatCheck(List<Long> idList, List<Long> entryIdList, String entityName) {
        QFilter filter = new QFilter("id", "not in", idList);
        filter.and(new QFilter("entrys.e_sourcebillentryid", "in", entryIdList));
        DynamicObjectCollection applyBills = QueryServiceHelper.query(entityName, "entrys.e_sourcebillentryid", filter.toArray());
        return applyBills.stream().map(b -> b.getLong("entrys.e_sourcebillentryid")).collect(Collectors.toList());
    }
}
