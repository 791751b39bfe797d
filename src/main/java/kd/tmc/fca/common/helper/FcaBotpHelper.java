/*
 * Creates target bills from source bills without saving them, and records each source-target pair
 * as a botp_billtracker row that is saved at once. pushBySpecifiedEntry makes one target per
 * selected source entry and fills the header and every target entry from that entry. pushPage
 * makes one target per source bill, copies same-named entries line by line, and can then overwrite
 * fields from a convert rule. Both use copySameNamed for field carry-over, setIfPresent for
 * optional source-reference fields, and link for tracker rows whose table IDs come from
 * bos_entityobject.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * 单据下推帮助类：同名字段携带到目标单（整单下推再按转换规则取值），记录源单与目标单的关联
 */
public class FcaBotpHelper {

    private static final String TRACKER = "botp_billtracker";
    private static final String RULE = "botp_convertrule";

    /**
     * 按指定的分录行下推，每行生成一张目标单（未保存）
     */
    public static DynamicObject[] pushBySpecifiedEntry(DynamicObject[] srcBills, String entryKey, Set<Object> entryIds, String targetEntityName) {
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntityName);
        // The sizes are only capacity hints; IDs that match no entry in srcBills simply produce no
        // target.
        List<DynamicObject> targetBills = new ArrayList<>(entryIds.size());
        List<DynamicObject> links = new ArrayList<>(entryIds.size());
        for (DynamicObject srcBill : srcBills) {
            String srcEntityName = srcBill.getDataEntityType().getName();
            for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection(entryKey)) {
                // Entries outside entryIds are skipped, so an empty set yields no targets.
                if (!entryIds.contains(srcEntry.getPkValue())) {
                    continue;
                }
                // The primary key is generated up front so the tracker row can reference the
                // target before it is ever saved.
                DynamicObject target = new DynamicObject(targetType, DB.genLongId(targetType.getAlias()));
                // The header is copied first and the entry second, so an entry field overwrites a
                // header field of the same name.
                copySameNamed(srcBill, target);
                copySameNamed(srcEntry, target);
                setIfPresent(target, "sourcebilltype", srcEntityName);
                setIfPresent(target, "sourcebillid", srcBill.getPkValue());
                setIfPresent(target, "sourcebillentryid", srcEntry.getPkValue());
                // Every target entry collection gets one new line filled from the same source
                // entry. A target with two entry types therefore receives one line in each.
                for (Map.Entry<String, ?> entry : targetType.getEntries().entrySet()) {
                    DynamicObject line = target.getDynamicObjectCollection(entry.getKey()).addNew();
                    copySameNamed(srcEntry, line);
                    setIfPresent(line, "e_sourcebillid", srcBill.getPkValue());
                    setIfPresent(line, "e_sourcebillentryid", srcEntry.getPkValue());
                }
                targetBills.add(target);
                // The tracker row keeps the source entry ID, so the link points at the row and not
                // just the bill.
                links.add(link(srcBill, srcEntry.getPkValue(), target));
            }
        }
        // Links are persisted here even though this method does not save the returned targets.
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        return targetBills.toArray(new DynamicObject[0]);
    }

    /**
     * 按转换规则整单下推：同名字段携带，再按转换规则（botp_convertrule，有则用）的字段映射取值，
     * 目标单记录来源分录（源单ID、源单实体、下推日期），结果中的目标单未保存
     */
    public static ConvertOperationResult pushPage(String ruleId, Object[] srcBillIds, String srcEntityNumber, String targetEntityNumber) {
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(targetEntityNumber);
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillIds, EntityMetadataCache.getDataEntityType(srcEntityNumber));
        // A blank rule ID skips rule mapping, and only same-named carry-over applies.
        DynamicObject rule = StringUtils.isBlank(ruleId) ? null : BusinessDataServiceHelper.loadSingle(ruleId, RULE);
        // One push date is taken for the whole call, so every sourcebillentry line in the batch
        // carries the same date.
        Date pushDate = DateUtils.getCurrentDate();
        List<DynamicObject> targetBills = new ArrayList<>(srcBills.length);
        List<DynamicObject> links = new ArrayList<>(srcBills.length);
        for (DynamicObject srcBill : srcBills) {
            DynamicObject target = new DynamicObject(targetType, DB.genLongId(targetType.getAlias()));
            copySameNamed(srcBill, target);
            setIfPresent(target, "sourcebilltype", srcEntityNumber);
            setIfPresent(target, "sourcebillid", srcBill.getPkValue());
            for (String entryKey : targetType.getEntries().keySet()) {
                DynamicObjectCollection lines = target.getDynamicObjectCollection(entryKey);
                // The sourcebillentry collection records provenance instead of copying source
                // lines, with exactly one line per target.
                if ("sourcebillentry".equals(entryKey)) {
                    DynamicObject source = lines.addNew();
                    source.set("sbillid", srcBill.getPkValue());
                    source.set("sourceentity", srcEntityNumber);
                    source.set("pushdate", pushDate);
                    continue;
                }
                // Other entries are copied line for line from the matching source entry found by
                // srcLines; a source with no entries leaves them empty.
                srcLines(srcBill, entryKey).forEach(srcEntry -> copySameNamed(srcEntry, lines.addNew()));
            }
            // Rule mapping runs after carry-over, so mapped values replace same-named ones.
            if (rule != null) {
                applyRule(rule, srcBill, target);
            }
            targetBills.add(target);
            // Whole-bill pushes record 0 as the source entry ID.
            links.add(link(srcBill, 0L, target));
        }
        SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        return new ConvertOperationResult(targetBills);
    }

    /**
     * 源单中与目标分录对应的分录行：同名分录，否则源单的第一个分录
     */
    private static List<DynamicObject> srcLines(DynamicObject srcBill, String entryKey) {
        Map<String, ?> srcEntries = ((MainEntityType) srcBill.getDataEntityType()).getEntries();
        // The fallback is the first key in the source entity's entry map. applyRule relies on it
        // to reach the source's first entry by passing a key that matches no entry.
        String srcEntryKey = srcEntries.containsKey(entryKey) ? entryKey : srcEntries.keySet().stream().findFirst().orElse(null);
        // A source with no entries at all gives an empty list, so callers iterate nothing.
        return srcEntryKey == null ? new ArrayList<>() : srcBill.getDynamicObjectCollection(srcEntryKey);
    }

    /**
     * 转换规则的字段映射：目标单头字段取源单头（否则源单第一行）的字段，目标分录字段取对应源分录行（否则源单头）的字段，未指定源字段时取固定值
     */
    private static void applyRule(DynamicObject rule, DynamicObject srcBill, DynamicObject target) {
        MainEntityType targetType = (MainEntityType) target.getDataEntityType();
        // The first source line serves as the header fallback when the source header lacks a
        // mapped field.
        List<DynamicObject> firstEntry = srcLines(srcBill, "");
        DynamicObject firstLine = firstEntry.isEmpty() ? null : firstEntry.get(0);
        for (DynamicObject fieldMap : rule.getDynamicObjectCollection("entrys")) {
            String field = fieldMap.getString("targetfield");
            // A field that exists on the target header is treated as a header mapping and is never
            // also applied to entries.
            if (target.containsProperty(field)) {
                target.set(field, mappedValue(fieldMap, srcBill, firstLine));
                continue;
            }
            for (String entryKey : targetType.getEntries().keySet()) {
                List<DynamicObject> srcLines = srcLines(srcBill, entryKey);
                DynamicObjectCollection lines = target.getDynamicObjectCollection(entryKey);
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).containsProperty(field)) {
                        lines.get(i).set(field, mappedValue(fieldMap, i < srcLines.size() ? srcLines.get(i) : null, srcBill));
                    }
                }
            }
        }
    }

    private static Object mappedValue(DynamicObject fieldMap, DynamicObject from, DynamicObject orElse) {
        String sourceField = fieldMap.getString("sourcefield");
        // A blank source field means a constant, and the rule's value string is used as is.
        if (StringUtils.isBlank(sourceField)) {
            return fieldMap.getString("value");
        }
        // The field is read from from when it has it, otherwise from orElse, and the result is
        // null when neither carries the field.
        DynamicObject source = from != null && from.containsProperty(sourceField) ? from : orElse;
        return source == null || !source.containsProperty(sourceField) ? null : source.get(sourceField);
    }

    /**
     * @param entityId 实体的元数据ID
     * @return 单据关联记录中实体的表ID，实体未登记时为0
     */
    public static Long getTableIdByEntityId(String entityId) {
        return tableId(new QFilter("dentityid", "=", entityId));
    }

    /**
     * getTableIdByEntityId filters by metadata ID, while link filters by entity number.
     */
    private static Long tableId(QFilter entityFilter) {
        DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "id", entityFilter.toArray());
        // link gets the same 0 default for a source or target entity missing from
        // bos_entityobject.
        return entity == null ? 0L : entity.getLong("id");
    }

    /**
     * Each call runs two bos_entityobject queries, so a push costs two lookups per target.
     */
    private static DynamicObject link(DynamicObject srcBill, Object srcEntryId, DynamicObject target) {
        String srcEntityName = srcBill.getDataEntityType().getName();
        String targetEntityName = target.getDataEntityType().getName();
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
        link.set("sentity", srcEntityName);
        link.set("sbillid", srcBill.getPkValue());
        link.set("sentryid", srcEntryId);
        link.set("stableid", tableId(new QFilter("number", "=", srcEntityName)));
        link.set("tentity", targetEntityName);
        link.set("tbillid", target.getPkValue());
        link.set("ttableid", tableId(new QFilter("number", "=", targetEntityName)));
        return link;
    }

    private static void copySameNamed(DynamicObject from, DynamicObject to) {
        // Only properties of the destination are visited, so source-only fields never arrive and
        // destination-only fields keep their values.
        for (IDataEntityProperty property : to.getDataEntityType().getProperties()) {
            String name = property.getName();
            // These four keep their destination values; copying them would give the target the
            // source's primary key, line order, number or status.
            boolean own = "id".equals(name) || "seq".equals(name) || "billno".equals(name) || "billstatus".equals(name);
            // Properties with an entry type are skipped, because the callers fill entry lines
            // separately.
            if (!own && ((DynamicProperty) property).getEntryType() == null && from.containsProperty(name)) {
                to.set(name, from.get(name));
            }
        }
    }

    private static void setIfPresent(DynamicObject target, String name, Object value) {
        // An absent field is silently ignored, so the same calls work for targets that lack
        // source-reference fields.
        if (target.containsProperty(name)) {
            target.set(name, value);
        }
    }
}
