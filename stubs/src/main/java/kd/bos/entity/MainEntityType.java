// Stand-in for the platform's kd.bos.entity.MainEntityType: a form read from metadata/<name>.json, with its
// entries and its operation bindings.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    private final JSONObject operations;

    public MainEntityType(String name, String alias, JSONObject operations) {
        super(name, alias);
        this.operations = operations == null ? new JSONObject() : operations;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** the binding of an operation key, or null when the form has no such operation */
    public JSONObject getOperation(String opKey) {
        return operations.getJSONObject(opKey);
    }
}
