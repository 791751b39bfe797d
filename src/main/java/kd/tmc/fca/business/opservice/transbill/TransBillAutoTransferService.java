/*
 * Handles an auto-transfer record after its operation. For transfer records, it either pushes the
 * detail entries to a remote cash service to create transfer applications, or only logs them. Each
 * path reloads the entries from fca_autotrans and builds one fca_autotranslog object with an
 * entry2 row per detail, then saves that log. Only the first entity in the batch is read, and
 * process itself does nothing.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.ExecstatusEnum;
import kd.tmc.fca.common.enums.FcaOperNameEnum;
import kd.tmc.fca.common.enums.FcaTransTypeEnum;
import kd.tmc.fca.common.resource.FcaBizResource;

public class TransBillAutoTransferService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(TransBillAutoTransferService.class);

    @Override
    public List<String> getSelector() {
        // These header fields are the ones afterProcess and saveLog read: type and opername choose
        // the path, and number is copied into the log.
        List<String> selector = super.getSelector();
        selector.add("opername");
        selector.add("number");
        selector.add("type");
        selector.add("name");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        DynamicObject autoTrans = dataEntities[0];
        if (FcaTransTypeEnum.TRANSFER.getValue().equals(autoTrans.getString("type"))) {
            // Save and save-and-submit of applications share one path; the difference is carried
            // by the opername that createTransferApply hands to the remote service.
            if (FcaOperNameEnum.SAVE_TRANSFER_APPLY.getValue().equals(autoTrans.getString("opername"))) {
                // 保存调拨申请单操作
                this.createTransferApply(autoTrans);
            } else if (FcaOperNameEnum.SUBMIT_TRANSFER_APPLY.getValue().equals(autoTrans.getString("opername"))) {
                // 保存并提交调拨申请单操作
                this.createTransferApply(autoTrans);
            } else if (FcaOperNameEnum.SAVE_TRANSFER.getValue().equals(autoTrans.getString("opername"))) {
                // 保存调拨单操作
                this.createTransfer(autoTrans);
            } else if (FcaOperNameEnum.SAVE_TRANSFER_SUBMIT_BEI.getValue().equals(autoTrans.getString("opername"))) {
                // 保存并提交即时付单操作：不做处理
            }
        }
    }

    /**
     * Calls the cas pushTransferApply service with all entries and pairs its results with the
     * entries by position, so the returned list must hold one map per entry, in the same order.
     */
    private void createTransferApply(DynamicObject autoTrans) {
        logger.info("自动划拨：执行创建调拨申请单，参数:{}", autoTrans);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fca_autotranslog");
        DynamicObjectCollection entries = this.getEntry(autoTrans);
        // With no detail entries, no service call is made and no log is saved.
        if (entries.size() > 0) {
            // The push and the log save run in a new transaction, which try-with-resources closes
            // at the end of the block.
            try (TXHandle tx = TX.requiresNew()) {
                List<Map<String, Object>> resultList = (List) DispatchServiceHelper.invokeBizService("fi", "cas", "FundTransPushService", "pushTransferApply", new Object[]{entries, autoTrans.getString("opername")});
                AtomicInteger index = new AtomicInteger(0);
                AtomicInteger failCount = new AtomicInteger(0);
                // Entries are loaded a second time here; the index counter assumes this load
                // returns them in the same order as the list sent to the service.
                this.getEntry(autoTrans).forEach((entry) -> {
                    Map<String, Object> result = resultList.get(index.getAndIncrement());
                    Object pkId = result.get("billno");
                    String message = ResManager.loadKDString("调拨申请单已成功生成。", "AutoTransResource_0", "tmc-fca-common");
                    Object errorMessage = result.get("errorMessage");
                    // A result without billno counts as a failure, and its errorMessage, or null
                    // when absent, replaces the success text.
                    if (pkId == null) {
                        failCount.incrementAndGet();
                        message = errorMessage == null ? null : (String) result.get("errorMessage");
                    }

                    this.saveLogEntry(log, entry, pkId, message);
                });
                // The success count is entries minus failures: 5 entries with 2 missing billno
                // give 3 and 2, and the header status becomes FAIL.
                this.saveLog(autoTrans, log, entries.size() - failCount.get(), failCount.get());
            }

        }
    }

    /**
     * Writes one log row per entry with no bill number and no message, so each row is marked FAIL,
     * while the header gets counts 0 and 0 and is marked SUCCESS. The method always returns null.
     */
    private DynamicObject createTransfer(DynamicObject autoTrans) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fca_autotranslog");
        DynamicObjectCollection entries = this.getEntry(autoTrans);
        if (entries.size() > 0) {
            entries.forEach((entry) -> {
                this.saveLogEntry(log, entry, null, null);
            });
            this.saveLog(autoTrans, log, 0, 0);
        }

        return null;
    }

    private void commitBei(DynamicObject transfer) {
        this.createTransfer(transfer);
    }

    /**
     * Loads the record again by primary key from fca_autotrans and returns its entry collection,
     * rather than reading entries from the passed object.
     */
    private DynamicObjectCollection getEntry(DynamicObject transfer) {
        DynamicObject transferDetail = TmcDataServiceHelper.loadSingle(transfer.getPkValue(), "fca_autotrans");
        return transferDetail.getDynamicObjectCollection("entry");
    }

    /**
     * Status is FAIL as soon as failCount is above zero; the execdetl text is built from both
     * counts and the transfer type name.
     */
    private void saveLog(DynamicObject autoTrans, DynamicObject log, int successCount, int failCount) {
        log.set("autotrans", autoTrans.getString("number"));
        log.set("opername", autoTrans.getString("opername"));
        log.set("excetime", new Date());
        log.set("execstatus", failCount > 0 ? ExecstatusEnum.FAIL.getValue() : ExecstatusEnum.SUCCESS.getValue());
        log.set("type", autoTrans.getString("type"));
        log.set("execdetl", new LocaleString(new FcaBizResource().getAutoTransferLogMain(successCount, failCount, FcaTransTypeEnum.TRANSFER.getName())));
        TmcOperateServiceHelper.execOperate("save", "fca_autotranslog", new DynamicObject[]{log}, OperateOption.create());
    }

    /**
     * Copies one auto-transfer entry's payer, payee, currency and amount fields into a new entry2
     * row; a null billNo marks the row FAIL.
     */
    private void saveLogEntry(DynamicObject log, DynamicObject autoEntry, Object billNo, String msg) {
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entry2");
        DynamicObject entry = entries.addNew();
        entry.set("e_payorg", autoEntry.get("e_payorg"));
        entry.set("e_payeraccbank", autoEntry.get("e_payeraccbank"));
        entry.set("e_paycurrency", autoEntry.get("e_paycurrency"));
        entry.set("e_payee", autoEntry.get("e_payee"));
        entry.set("e_payeeaccbank", autoEntry.get("e_payeeaccbank"));

        entry.set("e_retainedamt", autoEntry.get("e_retainedamt"));
        entry.set("e_transferamt", autoEntry.get("e_transferamt"));

        entry.set("e_status", billNo == null ? ExecstatusEnum.FAIL.getValue() : ExecstatusEnum.SUCCESS.getValue());
        // Messages longer than 255 characters are cut, so a 300-character error keeps its first
        // 255; null or empty messages pass through.
        if (!EmptyUtil.isEmpty(msg) && msg.length() > 255) {
            msg = msg.substring(0, 255);
        }

        entry.set("e_detail", msg);
        entry.set("e_billno", billNo);
    }
}
