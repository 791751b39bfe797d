// Stand-in for the cash-management application's (cas) tmcbookservice: the bank journal (cas_bankjournal) booked
// for transfer-bill lines; a line is booked once, and a journal already reconciled (ischeck) may not be taken back.
package standin.apps.cas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcBookService {

    /** one pair (source bill id, message) for each line that has a journal already */
    public List<Pair<Long, String>> validateBook(String journalInfos) {
        List<Pair<Long, String>> errors = new ArrayList<>();
        for (JSONObject info : JSON.parseArray(journalInfos, JSONObject.class)) {
            QFilter filter = new QFilter("sourcebilltype", "=", info.getString("sourceBillType"))
                    .and("sourcebillentryid", "=", info.getLong("sourceBillEntryId"));
            if (QueryServiceHelper.exists("cas_bankjournal", filter.toArray())) {
                errors.add(Pair.of(info.getLong("sourceBillId"), "journal already booked for line " + info.getLong("sourceBillEntryId")));
            }
        }
        return errors;
    }

    public void book(String journalInfos) {
        List<Pair<Long, String>> booked = validateBook(journalInfos);
        if (!booked.isEmpty()) {
            throw new KDBizException(booked.get(0).getRight());
        }
        List<DynamicObject> journals = new ArrayList<>();
        for (JSONObject info : JSON.parseArray(journalInfos, JSONObject.class)) {
            DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("cas_bankjournal");
            journal.set("sourcebilltype", info.getString("sourceBillType"));
            journal.set("sourcebillid", info.getLong("sourceBillId"));
            journal.set("sourcebillentryid", info.getLong("sourceBillEntryId"));
            journal.set("company", info.getLong("company"));
            journal.set("accountbank", info.getLong("accountBank"));
            journal.set("currency", info.getLong("currency"));
            journal.set("direction", info.getString("direction"));
            journal.set("amount", info.getBigDecimal("amount"));
            journal.set("bizdate", info.getDate("bizDate"));
            journals.add(journal);
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    public List<Pair<Long, String>> validateDeleteEntryJournal(String entityName, List<Object> billIds, List<Object> entryIds) {
        return checked(new QFilter("sourcebilltype", "=", entityName).and("sourcebillentryid", "in", entryIds));
    }

    public void cancelEntryBook(String entityName, List<Object> billIds, List<Object> entryIds) {
        DeleteServiceHelper.delete("cas_bankjournal", new QFilter("sourcebilltype", "=", entityName)
                .and("sourcebillid", "in", billIds).and("sourcebillentryid", "in", entryIds).toArray());
    }

    /** bills (form -> ids) whose journals are reconciled may not be cancelled */
    public List<Pair<Long, String>> validateBeforeCancel(Map<String, Collection<Long>> bills) {
        List<Pair<Long, String>> errors = new ArrayList<>();
        bills.forEach((entityName, ids) -> errors.addAll(checked(new QFilter("sourcebilltype", "=", entityName).and("sourcebillid", "in", ids))));
        return errors;
    }

    private List<Pair<Long, String>> checked(QFilter filter) {
        List<Pair<Long, String>> errors = new ArrayList<>();
        for (DynamicObject journal : QueryServiceHelper.query("cas_bankjournal", "sourcebillid, sourcebillentryid", filter.and("ischeck", "=", true).toArray())) {
            errors.add(Pair.of(journal.getLong("sourcebillid"), "the bank journal of line " + journal.getLong("sourcebillentryid") + " is reconciled"));
        }
        return errors;
    }
}
