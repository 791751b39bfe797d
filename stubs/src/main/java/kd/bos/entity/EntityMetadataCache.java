// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: reads metadata/<name>.json from the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for form " + name);
            }
            JSONObject json = JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
            BillEntityType type = new BillEntityType(name, json.getString("table"), json.getJSONObject("operations"));
            if (json.containsKey("pk")) {
                type.setPrimaryKeyType(json.getString("pk"));
            }
            JSONObject names = json.containsKey("names") ? json.getJSONObject("names") : new JSONObject();
            JSONObject defaults = json.containsKey("defaults") ? json.getJSONObject("defaults") : new JSONObject();
            addFields(type, json.getJSONObject("fields"), names, defaults);
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                for (String key : entries.keySet()) {
                    JSONObject entry = entries.getJSONObject(key);
                    DynamicObjectType entryType = new DynamicObjectType(key, entry.getString("table"));
                    entryType.addProperty(new DynamicProperty("seq", "int", null));
                    addFields(entryType, entry.getJSONObject("fields"), names, defaults);
                    type.getEntries().put(key, entryType);
                    type.addProperty(new DynamicProperty(key, "entry", entryType));
                }
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, JSONObject names, JSONObject defaults) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            DynamicProperty property = new DynamicProperty(field.getKey(), field.getValue().toString(), null);
            property.setDisplayName(names.getString(field.getKey()));
            property.setDefaultValue(defaults.get(field.getKey()));
            type.addProperty(property);
        }
    }
}
