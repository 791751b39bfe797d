// Stand-in for the platform's kd.bos.entity.BillEntityType: a bill form.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias, JSONObject operations) {
        super(name, alias, operations);
    }

    public IDataEntityProperty getPrimaryKey() {
        return getProperty("id");
    }
}
