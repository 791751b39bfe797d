// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityBase: the base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
