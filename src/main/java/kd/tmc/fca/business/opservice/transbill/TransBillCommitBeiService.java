/*
 * Marks eligible bank-link lines of the given transfer bills as in process, builds bank transfer
 * bills from the bills and submits them to the bank-link service, then writes each answer back.
 * The steps run in this order: a signature check per bill, line marking, TransInfo and bank bill
 * generation, copying of extra property values, a save, the remote submit, and then one
 * beibackwrite operation per answer with the answer as its result variable.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.service.ebservice.bean.TransInfo;
import kd.tmc.fca.business.ca.VerifySignHelper;
import kd.tmc.fca.business.ebservice.TransInfoFactory;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayChanEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;
import kd.tmc.fca.common.helper.TransBillPushHelper;

/**
 * 划拨单提交银企：银企明细置为银企处理中，生成银行转账单提交银企接口，按银企的应答回写划拨单
 */
public class TransBillCommitBeiService extends AbstractTmcBizOppService {

    private static final Log LOGGER = LogFactory.getLog(TransBillCommitBeiService.class);

    /**
     * Entity of the bank transfer bills that generateBankTransBill creates and the submit call
     * receives.
     */
    private static final String BANK_TRANS_BILL = "bei_banktransbill";

    /**
     * Operation key this service runs under; VerifySignHelper uses it, with the entity and the
     * bill's company, to decide whether a bill must carry a valid signature.
     */
    private final String opKey;

    public TransBillCommitBeiService(String opKey) {
        this.opKey = opKey;
    }

    @Override
    public List<String> getSelector() {
        // Adds the fields TransBillPushHelper lists, plus creator and auditor, to the base
        // selection so they are loaded on the bills that process saves; the base list must be
        // modifiable.
        List<String> selector = super.getSelector();
        selector.addAll(TransBillPushHelper.buildSelectors());
        selector.add("creator");
        selector.add("auditor");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        LOGGER.info("TransBillCommitBeiService process begin");
        // All bills are taken to be of one entity, read from the first one, so the array must not
        // be empty.
        String entityName = dataEntities[0].getDataEntityType().getName();
        // One timestamp serves the whole batch, so every line marked in this call gets the same
        // submit time.
        Date submitPayTime = new Date();
        for (DynamicObject transBill : dataEntities) {
            // The check runs per bill before any of its lines change, so a bill whose check fails
            // keeps its lines as they were.
            if (VerifySignHelper.isVerifySignOpreate(entityName, opKey, transBill.getLong("company"))) {
                VerifySignHelper.verifySign(entityName, Collections.singletonList(transBill.getLong("id")));
            }
            // 正常或被打回、准备提交或交易失败的银企明细提交银企
            for (DynamicObject entry : transBill.getDynamicObjectCollection("entrys")) {
                String state = entry.getString("state");
                String payStatus = entry.getString("paystatus");
                // For example, a line with state normal, channel bei and pay status payfail is
                // resubmitted, while a line already paid is skipped.
                if ((FcaTransDetailStatusEnum.NORMAL.getValue().equals(state) || FcaTransDetailStatusEnum.BACK.getValue().equals(state))
                        && FcaTransPayChanEnum.BEI.getValue().equals(entry.getString("paychanel"))
                        && (FcaTransPayStatusEnum.INIT.getValue().equals(payStatus) || FcaTransPayStatusEnum.PAYFAIL.getValue().equals(payStatus))) {
                    entry.set("paystatus", FcaTransPayStatusEnum.BEIPROC.getValue());
                    entry.set("submitpaytime", submitPayTime);
                }
            }
        }
        List<DynamicObject> transBills = Arrays.asList(dataEntities);
        List<TransInfo> transInfos = TransInfoFactory.createTransInfo(transBills);
        List<DynamicObject> bankBills = TransInfoFactory.generateBankTransBill(BANK_TRANS_BILL, transInfos);
        TransInfoFactory.dealExPropValue(entityName, transBills, bankBills);
        // Saved before the remote call so the stored bills already show the in-process lines when
        // the write-back operations load them by id.
        SaveServiceHelper.save(dataEntities);
        // 银企接口受理后按其应答回写
        List<Object> results = (List<Object>) DispatchServiceHelper.invokeBizService("tmc", "bei", "BankTransBillService", "submit",
                new ArrayList<>(bankBills));
        for (Object result : results) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("result", SerializationUtils.toJsonString(result));
            // Each answer must be a map carrying srcBillId; that id alone picks the bill to write
            // back.
            Object srcBillId = ((Map<?, ?>) result).get("srcBillId");
            TmcOperateServiceHelper.execOperate("beibackwrite", entityName, new Object[]{srcBillId}, option);
        }
        LOGGER.info("TransBillCommitBeiService process end");
    }
}
