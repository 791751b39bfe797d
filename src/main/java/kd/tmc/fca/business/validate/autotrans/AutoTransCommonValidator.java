/*
 * Checks that each auto-transfer record still has an intelligent-execution schema in
 * gl_intellexecschema with the same id. One query loads every schema whose id is among the
 * records' ids, and the results are indexed by id string. Each record whose id has no matching
 * schema gets the deleted-schema message, and the loop still goes on to the next record.
 */
package kd.tmc.fca.business.validate.autotrans;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 自动划转公共校验器
 */
public class AutoTransCommonValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Ids are read as strings and parsed to Long for the in-filter, because the record id is
        // used directly as the schema's primary key.
        List<Long> autoTransIds = Arrays.stream(dataEntity).map(v -> {
            DynamicObject autoTrans = v.getDataEntity();
            return Long.valueOf(autoTrans.getString("id"));
        }).collect(Collectors.toList());
        DynamicObject[] intellExces = TmcDataServiceHelper.load("gl_intellexecschema", "id,sheduleplanid,enable",
                new QFilter[]{
                        new QFilter("id", "in", autoTransIds)
                });
        // The map is keyed by id string, the same form the lookup below uses, so Long and String
        // keys are never compared.
        Map<String, DynamicObject> intellExcesIndexMap = Stream.of(intellExces).
                collect(Collectors.toMap(v -> v.getString("id"), p -> p));

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject autoTrans = extendedDataEntity.getDataEntity();
            DynamicObject operateIntellExces = intellExcesIndexMap.getOrDefault(autoTrans.getString("id"), null);
            // A missing key means no schema row exists for that id; for example, if record id 1001
            // is not among the loaded schemas, that record is flagged.
            if (null == operateIntellExces) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该方案对应的智能执行方案已被删除。", "AutoTransCommonValidator_0", "tmc-fca-business"));
            }
        }
    }
}
