/*
 * Before auto-transfers are stopped, this loads the intelligent-execution schemas with the
 * records' ids. For each schema, it asks the summary log whether any row has execstatus "1". A
 * schema with no such row gets the "execution completed" message, which is attached to the first
 * record whose number equals the schema's number.
 */
package kd.tmc.fca.business.validate.autotrans;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 自动划转停用校验器
 */
public class AutoTransStopValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<Object> intellExceIds = new ArrayList<>();
        // The ids are kept as raw objects taken from the entities and passed to the in-filter
        // unchanged.
        Stream.of(dataEntity).forEach(v -> intellExceIds.add(v.getDataEntity().get("id")));

        DynamicObject[] intellExces = TmcDataServiceHelper.load("gl_intellexecschema", "id,sheduleplanid,number",
                new QFilter[]{
                        new QFilter("id", "in", intellExceIds)
                });
        for (DynamicObject intellExce : intellExces) {
            if (!isExecute(intellExce.getLong("id"))) {
                // The record is matched back by number, not id; if no record has that number, no
                // message is added.
                ExtendedDataEntity matchedEntity = Stream.of(dataEntity).
                        filter(v -> v.getDataEntity().getString("number").equals(intellExce.getString("number"))).
                        findFirst().orElse(null);
                if (null != matchedEntity) {
                    this.addErrorMessage(matchedEntity, ResManager.loadKDString("方案执行已完成。", "AutoTransStopValidator_1", "tmc-fca-business"));
                }
            }
        }
    }

    /**
     * Returns true only when at least one summary-log row for the schema has execstatus "1". A
     * null or empty result gives false, and the caller treats that as completed.
     */
    private boolean isExecute(long schemaId) {
        QFilter idFilter = new QFilter("intelschemaid", "=", schemaId);
        QFilter statusFilter = new QFilter("execstatus", "=", "1");
        QFilter[] filters = {statusFilter, idFilter};
        DynamicObjectCollection processSchemaList = QueryServiceHelper.query("gl_intelschemasumlog", "id,intelschemaid", filters);
        return processSchemaList != null && !processSchemaList.isEmpty();
    }
}
