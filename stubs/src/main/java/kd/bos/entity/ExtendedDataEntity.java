// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a bill as validators see it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    /** the bill's number: billno of a bill, number of base data */
    public Object getBillNo() {
        return dataEntity.containsProperty("billno") ? dataEntity.getString("billno")
                : dataEntity.containsProperty("number") ? dataEntity.getString("number") : null;
    }
}
