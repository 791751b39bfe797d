/*
 * Runs checks before a payment is cancelled on a transfer-up or transfer-down bill, adding error
 * messages to each bill rather than throwing. For each bill it needs at least one entry that paid
 * successfully and is not discarded. It then re-reads the entries to confirm the payment receipt
 * flags are set, and asks the business flow tracker which payment, receipt and internal finance
 * bills were pushed from the bill. Those target bills are checked for vouchers, for bank
 * transaction details already downloaded or accounted, and for failing cancel validation. A final
 * remote cash service check receives both the bill and its targets.
 */
package kd.tmc.fca.business.validate.transbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 银行账号付款回单取消前置校验
 */
public class TransBillBeiCancelPayValidator extends AbstractTmcBizOppValidator {

    static final Log logger = LogFactory.getLog(TransBillBeiCancelPayValidator.class);

    /**
     * Resource project key passed to every ResManager lookup in this validator.
     */
    private final static String SYSTEM_TYPE = "tmc-fca-business";
    private final static String IFM_RECTRANSBILL = "ifm_rectransbill";

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("iscashbill");
        selector.add("isifmbill");
        selector.add("isinneracccashbill");
        selector.add("paystatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject info = extendedDataEntity.getDataEntity();
            String name = info.getDataEntityType().getName();
            // Only the two transfer bill types are validated; the first entity of any other type
            // ends the loop, so entities after it in the same batch are not checked either.
            if (!"fca_transupbill".equals(name) && !"fca_transdownbill".equals(name)) {
                break;
            }
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
            // Counts entries that cannot be cancelled, meaning discarded ones or ones whose
            // payment did not succeed. When every entry is such, or the bill has no entries (0
            // equals 0), the bill gets the no-eligible-details error, and the checks below still
            // run.
            int index = 0;
            for (DynamicObject entry : entries) {
                if (isMismatch(entry)) {
                    index++;
                }
            }
            if (index == entries.size()) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("没有符合条件的取消付款明细。", "TransBillCancelPayService_0", SYSTEM_TYPE));
            }

            //校验是否已经生成付款回单
            checkIsPush(extendedDataEntity);

            //校验是否生成凭证
            Set<String> bills = new HashSet<>(4);
            // Only these four downstream bill types are examined, and the filtered map is the one
            // every later check in this loop uses.
            bills.add("cas_paybill");
            bills.add("ifm_transhandlebill");
            bills.add("cas_recbill");
            bills.add(IFM_RECTRANSBILL);
            // Asks the business flow tracker for the bills generated from this bill, keyed by
            // target entity name with their ids; the map is logged before and after filtering.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(name, new Long[]{info.getLong("id")});
            logger.info("targetBills:{}", JSON.toJSONString(targetBills));
            targetBills = targetBills.entrySet().stream().filter(e -> bills.contains(e.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            logger.info("targetBills filter:{}", JSON.toJSONString(targetBills));
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                // For each target type, looks up voucher tracking rows whose source is one of its
                // bills; a type with no rows is skipped.
                QFilter filter = new QFilter("sourcebillid", "in", entry.getValue());
                filter.and("billtype", "=", entry.getKey());
                DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker", "sourcebillid,voucherid", new QFilter[]{filter});
                if (vouchersDaps.isEmpty()) {
                    continue;
                }
                for (DynamicObject obj : vouchersDaps) {
                    // The voucher id is read as a string and parsed to a long. Each tracking row
                    // whose voucher id matches a gl_voucher row adds one error naming its source
                    // bill, so a bill with two vouchers is reported twice.
                    QFilter covFilter = new QFilter("id", "=", Long.valueOf(obj.getString("voucherid")));
                    DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher", "id,sourcebill,billno,sourcebilltype", new QFilter[]{covFilter});
                    if (!vouchers.isEmpty()) {
                        addErrorMessage(extendedDataEntity, name, entry.getKey(), obj.getLong("sourcebillid"));
                    }
                }
            }

            // 内部金融付款交易处理单如果下载了 给出提示
            HashSet<Long> ifmIds = targetBills.get("ifm_transhandlebill");
            if (ifmIds != null && !ifmIds.isEmpty()) {
                // A pay-transaction handling bill whose bank transaction detail is downloaded or
                // accounted blocks cancellation; the message is added once however many bills
                // match.
                Set<Long> ids = checkTransDetailRef("ifm_transhandlebill", new ArrayList<>(ifmIds));
                if (ids != null && !ids.isEmpty()) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("付款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_11", SYSTEM_TYPE));
                }
                //增加内部金融付款交易处理单取消校验
                OperationResult ifmResult = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel",
                        "ifm_transhandlebill", ifmIds.toArray(), OperateOption.create());
                if (ifmResult.getAllErrorInfo().size() != 0) {
                    addErrorMessage(extendedDataEntity, ifmResult.getMessage());
                }
            }
            //收款交易明细引用校验
            HashSet<Long> ifmRecIds = targetBills.get(IFM_RECTRANSBILL);
            if (ifmRecIds != null && !ifmRecIds.isEmpty()) {
                // Same two checks, for the receipt-transaction handling bills pushed from this
                // bill.
                Set<Long> refIds = checkTransDetailRef(IFM_RECTRANSBILL, new ArrayList<>(ifmRecIds));
                if (refIds != null && !refIds.isEmpty()) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("收款交易明细已下载对账单，不允许进行取消付款操作。", "TransBillCancelPayValidator_12", SYSTEM_TYPE));
                }
                //增加内部金融收款交易处理单取消校验
                OperationResult ifmResult = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel",
                        "ifm_rectransbill", ifmRecIds.toArray(), OperateOption.create());
                if (ifmResult.getAllErrorInfo().size() != 0) {
                    addErrorMessage(extendedDataEntity, ifmResult.getMessage());
                }
            }

            //调资金引入付款回单的预校验(暂时无处理逻辑，仅报错)
            checkBook(extendedDataEntity, targetBills);
        }
    }

    /**
     * 判断付款结果是否是未知状态
     *
     * @param entry 付款交易明细
     * @return 是否未知状态
     */
    private boolean checkUnKnow(DynamicObject entry) {
        // Any pay status other than success, including null, counts as unknown, so checkIsPush
        // skips those entries.
        String payStatus = entry.getString("paystatus");
        return !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * Builds a map from entity name to ids that holds this bill plus every filtered target type.
     * It passes the map to the cash service's validateBeforeCancel. The right element of each
     * returned pair becomes an error message, and a null or empty list adds nothing.
     */
    private void checkBook(ExtendedDataEntity extendedDataEntity, Map<String, HashSet<Long>> targetBills) {
        HashMap<String, Collection<Long>> map = new HashMap<>(8);
        map.put(extendedDataEntity.getDataEntity().getDataEntityType().getName(), Collections.singletonList(extendedDataEntity.getDataEntity().getLong("id")));
        if (!targetBills.isEmpty()) {
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        List<Pair<Long, String>> pairList = (List<Pair<Long, String>>) DispatchServiceHelper.invokeBizService("fi", "cas",
                "tmcbookservice", "validateBeforeCancel", new Object[]{map});
        if (pairList != null && pairList.size() > 0) {
            pairList.forEach(e -> addErrorMessage(extendedDataEntity, e.getRight()));
        }
    }

    /**
     * Loads the target bill's number and picks a message by the pair of source bill type and
     * target type. An up bill reports payment receipts, receipts and internal receipt handling
     * bills. A down bill reports receipts, payment receipts and internal payment handling bills.
     * Any other pairing adds no message, though the bill number is still loaded.
     */
    private void addErrorMessage(ExtendedDataEntity extendedDataEntity, String name, String key, Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, key, "billno");
        String billNo = entity.getString("billno");
        if ("fca_transupbill".equals(name)) {
            switch (key) {
                case "cas_paybill":
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_0", SYSTEM_TYPE), billNo));
                    break;
                case "cas_recbill":
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_1", SYSTEM_TYPE), billNo));
                    break;
                case IFM_RECTRANSBILL:
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融收款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_2", SYSTEM_TYPE), billNo));
                    break;
                default:
            }
        } else if ("fca_transdownbill".equals(name)) {
            switch (key) {
                case "cas_recbill":
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_3", SYSTEM_TYPE), billNo));
                    break;
                case "cas_paybill":
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户内部账号对应的付款回单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_4", SYSTEM_TYPE), billNo));
                    break;
                case "ifm_transhandlebill":
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融付款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。", "TransBillCancelPayValidator_5", SYSTEM_TYPE), billNo));
                    break;
                default:
            }
        }
    }


    /**
     * An entry is excluded from cancellation when its state is discarded or its payment has not
     * succeeded; for example, an entry that paid successfully but is discarded still counts as a
     * mismatch.
     */
    private boolean isMismatch(DynamicObject entry) {
        String state = entry.getString("state");
        String payStatus = entry.getString("paystatus");
        return FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)
                || !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    /**
     * Loads bank transaction details generated from the given source bills of type srcType. It
     * returns the source bill ids of those already downloaded to bank state or accounted. The set
     * is never null; it is empty when nothing matches, and repeated source ids collapse into one.
     */
    public static Set<Long> checkTransDetailRef(String srcType, List<Long> ids) {
        QFilter transFilter = new QFilter("sourcebillid", "in", ids);
        transFilter.and("sourcebilltype", "=", srcType);
        DynamicObject[] transDynColls = BusinessDataServiceHelper.load("bei_transdetail",
                "id,receredtype,sourcebillid, isdowntobankstate", new QFilter[]{transFilter});
        Set<Long> billIdSet = new HashSet<>(16);
        for (DynamicObject transDynColl : transDynColls) {
            if (transDynColl.getBoolean("isdowntobankstate")
                    || ReceredtypeEnum.ACCOUNTED.getValue().equals(transDynColl.getString("receredtype"))) {
                billIdSet.add(transDynColl.getLong("sourcebillid"));
            }
        }
        return billIdSet;
    }

    public void checkIsPush(ExtendedDataEntity extendedDataEntity) {
        String entityName = extendedDataEntity.getDataEntity().getDataEntityType().getName();
        // Reloads the bill by its primary key with the entry flags and sub-account company, so the
        // checks read stored values rather than the in-memory entity.
        DynamicObject info = BusinessDataServiceHelper.loadSingle(extendedDataEntity.getBillPkId(), entityName,
                "entrys.subacct_company,entrys.iscashbill,entrys.isinneracccashbill,entrys.isifmbill,entrys.paystatus");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            // 1. 付款未知结果的不需要校验
            if (checkUnKnow(entry)) {
                continue;
            }
            // Marks that this entry produced an error; the loop stops after the first such entry,
            // so at most one entry's messages are reported.
            boolean flag = false;
            if (!entry.getBoolean("iscashbill")) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("子账户银行账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_13", SYSTEM_TYPE));
                flag = true;
            }
            // 需要看系统参数
            DynamicObject subOrg = entry.getDynamicObject("subacct_company");
            // The internal-account and internal-finance receipt flags are required only when the
            // sub-account company shows internal accounts and the bill is an internal-account
            // transfer; otherwise only the bank receipt flag is checked.
            if (SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id"))
                    && TransBillHelper.isInnerAcctTrans(extendedDataEntity.getDataEntity())) {
                if (!entry.getBoolean("isinneracccashbill")) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("子账户内部账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_14", SYSTEM_TYPE));
                    flag = true;
                }
                if (!entry.getBoolean("isifmbill")) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("内部金融回单未生成，无法取消付款。", "TransBillPayPushCasValidator_15", SYSTEM_TYPE));
                    flag = true;
                }
            }
            if (flag) {
                break;
            }
        }
    }
}
