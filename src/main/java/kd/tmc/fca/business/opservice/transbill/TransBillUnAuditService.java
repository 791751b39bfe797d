/*
 * Un-audits transfer bills in two steps. A single batched SQL update moves every selected bill
 * from audited back to saved status, and the operation is rejected with a business exception
 * unless the update touched exactly one row per bill id. After that, each entry row that is not
 * discarded has its pay status reset to initial and its state set to normal. The reset happens on
 * the loaded bill objects, so getSelector must include the entry collection.
 */
package kd.tmc.fca.business.opservice.transbill;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 划拨单反审核
 *
 */
public class TransBillUnAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TransBillUnAuditService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Loads the entry collection with each bill, so the reset loop in process can read the
        // entry rows.
        selector.add("entrys");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 仅将已审核的单据改回保存状态，更新行数不符时拒绝反审核
        List<String> pks = Arrays.stream(dataEntities).map(d -> d.getString("id")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(pks)) {
            try {
                // The table comes from the first bill's type alias, so every bill in the batch is
                // updated in that one table.
                String tableName = dataEntities[0].getDynamicObjectType().getAlias();
                // The first placeholder receives the saved status and the second receives the
                // audited status, so rows that are not currently audited do not match.
                String sql = "update " + tableName + " set fbillstatus = ? where fid in (" + String.join(",", pks) + ") and fbillstatus = ?";
                int[] result = DB.executeBatch(DBRouteConst.TMC, sql, Collections.singletonList(new Object[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.AUDIT.getValue()}));
                // Example: three ids are passed but only two bills are audited. Then result[0] is
                // 2, which does not equal 3, so the whole operation is rejected.
                if (result.length < 1 || result[0] != pks.size()) {
                    throw new KDBizException(ResManager.loadKDString("只有已审核状态的单据允许反审核。", "TransBillUnAuditService_10", "tmc-fca-business"));
                }
            } catch (Exception e1) {
                // Every failure, including the status-mismatch business exception, is logged and
                // then rethrown unchanged.
                logger.error("TransBillUnAuditService error", e1);
                throw e1;
            }
        }
        // 重置明细支付状态与明细状态(跳过已放弃的明细)
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entries) {
                String state = entry.getString("state");
                // Discarded entries keep both their state and their pay status.
                if (FcaTransDetailStatusEnum.DISCARD.getValue().equals(state)) {
                    continue;
                }
                entry.set("paystatus", FcaTransPayStatusEnum.INIT.getValue());
                entry.set("state", FcaTransDetailStatusEnum.NORMAL.getValue());
            }
        }
    }
}
