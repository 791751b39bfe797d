/*
 * Holds a single untyped ID that callers set and read through the accessor pair.
 */
package kd.tmc.fca.business.service.task;

/**
 * 调度任务参数中的基础资料引用，只取其ID
 */
public class BaseData {

    private Object id;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }
}
