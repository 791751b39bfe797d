/*
 * Decides whether each selected sub-account transaction bill may have its payment cancelled,
 * adding error messages to the bill rather than throwing. validate first rejects a closed parent
 * bank account, a bank-enterprise pay channel, or a bill with no qualifying entry. It then runs
 * checkIsPush on the receipt flags and looks up downstream bills through BOTP tracking, keeping
 * only four bill types. That filtered targetBills map drives the voucher lookup, the
 * statement-download check in checkTransDetailRef, the downstream validatecancel operations and
 * the closing-book check in checkBook. Errors accumulate, so one bill can collect several
 * messages.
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
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.SystemParameterHelper;
import kd.tmc.fca.common.helper.TransBillHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 子账户交易明细取消付款 校验器
 *
 */
public class TransBillCancelPayValidator extends AbstractTmcBizOppValidator {
    static final Log logger = LogFactory.getLog(TransBillCancelPayValidator.class);
    private static final String SYSTEM_TYPE = "tmc-fca-business";
    private static final String IFM_RECTRANSBILL = "ifm_rectransbill";

    @Override
    public List<String> getSelector() {
        // Adds the header flags, entries and parent account status to the fields loaded for
        // validate.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("iscashbill");
        selector.add("isifmbill");
        selector.add("isinneracccashbill");
        selector.add("accountbank");
        selector.add("acctstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject info = dataEntity.getDataEntity();

            // A bill with no parent bank account skips the closed-status check and goes on to the
            // other checks.
            DynamicObject dynamicObject = info.getDynamicObject("accountbank");
            if (EmptyUtil.isNoEmpty(dynamicObject) && BankAcctStatusEnum.CLOSED.getValue().equals(dynamicObject.getString("acctstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("母账户状态是已销户状态不允许操作取消付款。", "TransBillCancelPayValidator_10", SYSTEM_TYPE));
            }

            String name = info.getDataEntityType().getName();
            DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
            // Only the first entry's pay channel is read; a bank-enterprise channel adds its error
            // and skips every remaining check for this bill.
            if (isBeiPayChanel(entries)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("支付渠道是银企互联，不允许进行取消付款操作。", "TransBillCancelPayValidator_7", SYSTEM_TYPE));
            } else {
                // index counts entries that are discarded or not paid successfully; when it equals
                // the entry count, no entry qualifies. Example: two entries, one normal with
                // PAYSUCCESS, give index 1 and the checks continue. An empty collection gives 0 ==
                // 0 and is rejected.
                int index = 0;
                for (DynamicObject entry : entries) {
                    if (isMismatch(entry)) {
                        index++;
                    }
                }
                if (index == entries.size()) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("没有符合条件的取消付款明细。", "TransBillCancelPayService_0", SYSTEM_TYPE));
                } else {
                    //校验是否已生成付款回单
                    checkIsPush(dataEntity);
                    Set<String> bills = new HashSet<>(4);
                    bills.add("cas_paybill");
                    bills.add("ifm_transhandlebill");
                    bills.add("cas_recbill");
                    bills.add("ifm_rectransbill");
                    // Returns downstream bill ids grouped by entity name for this one bill id.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(name, new Long[]{info.getLong("id")});
                    logger.info("targetBills:{}", JSON.toJSONString(targetBills));
                    // Keeps only the four bill types named above, so later lookups ignore other
                    // downstream bills.
                    targetBills = targetBills.entrySet().stream().filter(e -> bills.contains(e.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
                    logger.info("targetBills filter:{}", JSON.toJSONString(targetBills));
                    // Once the private addErrorMessage returns true, flag turns false and no
                    // further voucher message is added for this bill. While it returns false, for
                    // a type not reported for this entity name, later vouchers are still checked.
                    boolean flag = true;
                    // 校验是否已生产凭证
                    for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                        // ai_daptracker links source bill ids of this type to voucher ids; a type
                        // with no tracker rows is skipped.
                        QFilter filter = new QFilter("sourcebillid", "in", entry.getValue());
                        filter.and("billtype", "=", entry.getKey());
                        DynamicObjectCollection vouchersDaps = QueryServiceHelper.query("ai_daptracker",
                            "sourcebillid,voucherid", new QFilter[]{filter});
                        if (vouchersDaps.isEmpty()) {
                            continue;
                        }
                        for (DynamicObject obj : vouchersDaps) {
                            // Each tracker row's voucher id is looked up in gl_voucher; only a
                            // voucher that still exists counts as generated.
                            QFilter covFilter = new QFilter("id", "=", Long.valueOf(obj.getString("voucherid")));
                            DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
                                "id,sourcebill,billno,sourcebilltype", new QFilter[]{covFilter});
                            if (!vouchers.isEmpty() && flag) {
                                flag = !addErrorMessage(dataEntity, name, entry.getKey(), obj.getLong("sourcebillid"));
                            }
                        }
                    }

                    // For payment handling bills, a downloaded bank statement blocks cancelling.
                    // That bill type's own validatecancel operation then runs without throwing,
                    // and its message is added when it reports any error.
                    HashSet<Long> ifmIds = targetBills.get("ifm_transhandlebill");
                    if (null != ifmIds && !ifmIds.isEmpty()) {
                        Set<Long> ids = checkTransDetailRef("ifm_transhandlebill", new ArrayList<>(ifmIds));
                        if (!ids.isEmpty()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("付款交易明细已下载对账单，不允许进行取消付款操作。",
                                "TransBillCancelPayValidator_11", SYSTEM_TYPE));
                        }
                        OperationResult ifmResult = TmcOperateServiceHelper.execOperateWithoutThrow("validatecancel", "ifm_transhandlebill", ifmIds.toArray(), OperateOption.create());
                        if (!ifmResult.getAllErrorInfo().isEmpty()) {
                            addErrorMessage(dataEntity, ifmResult.getMessage());
                        }
                    }


                    // Receipt handling bills get the same two checks as the payment handling bills
                    // above, with their own message.
                    HashSet<Long> ifmRecIds = targetBills.get(IFM_RECTRANSBILL);
                    if (null != ifmRecIds && !ifmRecIds.isEmpty()) {
                        Set<Long> refIds = checkTransDetailRef(IFM_RECTRANSBILL, new ArrayList<>(ifmRecIds));
                        if (!refIds.isEmpty()) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("收款交易明细已下载对账单，不允许进行取消付款操作。",
                                    "TransBillCancelPayValidator_12", SYSTEM_TYPE));
                        }
                        OperationResult ifmResult = TmcOperateServiceHelper.execOperateWithoutThrow(
                                "validatecancel", IFM_RECTRANSBILL, ifmRecIds.toArray(), OperateOption.create());
                        if (!ifmResult.getAllErrorInfo().isEmpty()) {
                            addErrorMessage(dataEntity, ifmResult.getMessage());
                        }
                    }

                    //关账校验
                    checkBook(dataEntity, targetBills);
                }
            }
        }
    }

    /**
     * 校验交易明细是否已下载对账单
     * 【付款交易明细，收款交易明细】
     *
     * @param srcType 来源单据类型
     * @param ids 来源单据id
     */
    public static Set<Long> checkTransDetailRef(String srcType, List<Long> ids) {
        // Matches bank transaction detail rows to the given source ids of type srcType. It returns
        // the source ids of rows flagged as downloaded to bank state, so duplicates collapse and
        // the set is empty when none are.
        QFilter transFilter = new QFilter("sourcebillid", "in", ids);
        transFilter.and("sourcebilltype", "=", srcType);
        DynamicObjectCollection transDynColls = QueryServiceHelper.query(
                "bei_transdetail",
                "id, sourcebillid, isdowntobankstate",
                new QFilter[]{transFilter});
        Set<Long> billIdSet = new HashSet<>(16);
        for (DynamicObject transDynColl : transDynColls) {
            if (transDynColl.getBoolean("isdowntobankstate")) {
                billIdSet.add(transDynColl.getLong("sourcebillid"));
            }
        }
        return billIdSet;
    }

    /**
     * 使用fi.cas服务 cancelPay校验器
     *
     * @param dataEntity 单据数据
     */
    private void checkBook(ExtendedDataEntity dataEntity, Map<String, HashSet<Long>> targetBills) {
        // Maps each entity name to its ids: this bill itself plus every filtered downstream type.
        // The cash service's validateBeforeCancel returns pairs whose right side is a message; a
        // null or empty list means nothing blocks.
        HashMap<String, Collection<Long>> map = new HashMap<>(8);
        map.put(dataEntity.getDataEntity().getDataEntityType().getName(), Collections.singletonList(dataEntity.getDataEntity().getLong("id")));
        if (!targetBills.isEmpty()) {
            for (Map.Entry<String, HashSet<Long>> entry : targetBills.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        List<Pair<Long, String>> pairList = (List<Pair<Long, String>>) DispatchServiceHelper
            .invokeBizService("fi", "cas", "tmcbookservice",
                "validateBeforeCancel", new Object[]{map});
        if (null != pairList && !pairList.isEmpty()) {
            pairList.forEach(e -> addErrorMessage(dataEntity, e.getRight()));
        }
    }

    /**
     * Loads the downstream bill's number and chooses the message from the current entity name and
     * downstream type. It returns false when that type has no message for the name, so the caller
     * keeps checking. For any other entity name it adds nothing and returns true.
     */
    private boolean addErrorMessage(ExtendedDataEntity dataEntity, String name, String key, Long id) {
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(id, key, "billno");
        String billNo = entity.getString("billno");
        if ("fca_transupbill".equals(name)) {
            switch (key) {
                case "cas_paybill":
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号付款回单【%s】已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_0", SYSTEM_TYPE), billNo));
                    break;
                case "cas_recbill":
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_1", SYSTEM_TYPE), billNo));
                    break;
                case IFM_RECTRANSBILL:
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融收款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_2", SYSTEM_TYPE), billNo));
                    break;
                default:
                    return false;
            }
        } else if ("fca_transdownbill".equals(name)) {
            switch (key) {
                case "cas_recbill":
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户银行账号收款回单“%s”已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_3", SYSTEM_TYPE), billNo));
                    break;
                case "cas_paybill":
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号对应的付款回单【%s】已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_4", SYSTEM_TYPE), billNo));
                    break;
                case "ifm_transhandlebill":
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("子账户内部账号关联的内部金融付款交易处理单【%s】已生成凭证，暂不允许进行取消付款操作。",
                        "TransBillCancelPayValidator_5", SYSTEM_TYPE), billNo));
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * True when the entry is discarded or its pay status is anything but PAYSUCCESS; such entries
     * cannot be cancelled.
     */
    private boolean isMismatch(DynamicObject entry) {
        String state = entry.getString("state");
        String payStatus = entry.getString("paystatus");
        return FcaTransDetailStatusEnum.DISCARD.getValue().equals(state) || !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

    private boolean isBeiPayChanel(DynamicObjectCollection entries) {
        if (entries.isEmpty()) {
            return false;
        }
        // Decides by the first entry alone; an empty collection is treated as not bank-enterprise.
        DynamicObject entry = entries.get(0);
        String payChanel = entry.getString("paychanel");
        return FcaTransPayChanEnum.BEI.getValue().equals(payChanel);
    }

    public void checkIsPush(ExtendedDataEntity dataEntity) {
        String entityName = dataEntity.getDataEntity().getDataEntityType().getName();
        // Reloads the bill by primary key with the entry receipt flags and sub-account company,
        // instead of reading the selector-loaded data.
        DynamicObject info = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), entityName,
            "entrys.subacct_company,entrys.iscashbill,entrys.isinneracccashbill,entrys.isifmbill,entrys.paystatus");
        DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
        for (DynamicObject entry : entries) {
            if (checkUnKnow(entry)) {
                // 未付款成功的明细不做回单校验
                continue;
            }
            boolean flag = false;
            // A successfully paid entry must already have its bank-account payment receipt.
            if (!entry.getBoolean("iscashbill")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("子账户银行账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_13", SYSTEM_TYPE));
                flag = true;
            }
            DynamicObject subOrg = entry.getDynamicObject("subacct_company");
            // Internal-account receipts are required only when the sub-account company's parameter
            // shows internal accounts and the bill is an inner-account transaction.
            if (SystemParameterHelper.isShowInternalAccount(subOrg.getLong("id")) && TransBillHelper.isInnerAcctTrans(dataEntity.getDataEntity())) {
                if (!entry.getBoolean("isinneracccashbill")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("子账户内部账号付款回单未生成，无法取消付款。", "TransBillPayPushCasValidator_14", SYSTEM_TYPE));
                    flag = true;
                }
                if (!entry.getBoolean("isifmbill")) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("内部金融回单未生成，无法取消付款。", "TransBillPayPushCasValidator_15", SYSTEM_TYPE));
                    flag = true;
                }
            }
            // 循环结束条件
            if (flag) {
                // Stops at the first entry that raised any error, so all receipt messages come
                // from a single entry.
                break;
            }
        }
    }

    private boolean checkUnKnow(DynamicObject entry) {
        String payStatus = entry.getString("paystatus");
        // Any pay status other than PAYSUCCESS, including null, counts as not paid and skips the
        // receipt check.
        return !FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(payStatus);
    }

}
