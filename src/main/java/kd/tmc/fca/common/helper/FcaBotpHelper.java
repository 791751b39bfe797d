package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据下推帮助类：同名字段携带到目标单，记录源单与目标单的关联
 */
public class FcaBotpHelper {

    private static final String TRACKER = "botp_billtracker";

    /**
     * 按指定的分录行下推，每行生成一张目标单（未保存）
     */
    public static DynamicObject[] pushBySpecifiedEntry(DynamicObject[] srcBills, String entryKey, Set<Object> entryIds, String targetEntityName) {
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntityName);
        List<DynamicObject> targetBills = new ArrayList<>(entryIds.size());
        List<DynamicObject> links = new ArrayList<>(entryIds.size());
        for (DynamicObject srcBill : srcBills) {
            String srcEntityName = srcBill.getDataEntityType().getName();
            for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection(entryKey)) {
                if (!entryIds.contains(srcEntry.getPkValue())) {
                    continue;
                }
                DynamicObject target = new DynamicObject(targetType, DB.genLongId(targetType.getAlias()));
                copySameNamed(srcBill, target);
                copySameNamed(srcEntry, target);
                setIfPresent(target, "sourcebilltype", srcEntityName);
                setIfPresent(target, "sourcebillid", srcBill.getPkValue());
                setIfPresent(target, "sourcebillentryid", srcEntry.getPkValue());
                for (Map.Entry<String, ?> entry : targetType.getEntries().entrySet()) {
                    DynamicObject line = target.getDynamicObjectCollection(entry.getKey()).addNew();
                    copySameNamed(srcEntry, line);
                    setIfPresent(line, "e_sourcebillid", srcBill.getPkValue());
                    setIfPresent(line, "e_sourcebillentryid", srcEntry.getPkValue());
                }
                targetBills.add(target);
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
                link.set("sentity", srcEntityName);
                link.set("sbillid", srcBill.getPkValue());
                link.set("sentryid", srcEntry.getPkValue());
                link.set("tentity", targetEntityName);
                link.set("tbillid", target.getPkValue());
                links.add(link);
            }
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        return targetBills.toArray(new DynamicObject[0]);
    }

    private static void copySameNamed(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : to.getDataEntityType().getProperties()) {
            String name = property.getName();
            boolean own = "id".equals(name) || "seq".equals(name) || "billno".equals(name) || "billstatus".equals(name);
            if (!own && ((DynamicProperty) property).getEntryType() == null && from.containsProperty(name)) {
                to.set(name, from.get(name));
            }
        }
    }

    private static void setIfPresent(DynamicObject target, String name, Object value) {
        if (target.containsProperty(name)) {
            target.set(name, value);
        }
    }
}
