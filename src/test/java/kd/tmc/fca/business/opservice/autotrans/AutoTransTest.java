/*
 * Exercises auto transfer schemes and strategies through platform operations. The setup loads
 * strategy 700 (up keeping a safety amount of 100 in units of 10, down topping up to 1000), bank
 * balances of 1555 on account 101 and 50 on 104, schedule s-1, and group 200, whose two accounts
 * use strategy 700 with up scheme 900 and down scheme 910. It then saves scheme 900, which creates
 * the execution schema the tests inspect.
 */
package kd.tmc.fca.business.opservice.autotrans;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fca.business.FcaTestStore;
import standin.Json;

/**
 * 自动划拨方案：保存、启用、禁用、执行（自动上划、下拨并提交银企、调拨申请）、停止、删除，及划转策略
 */
class AutoTransTest {

    private static final String SCHEME = "fca_autotrans";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_transtrategy': [{'id': 700, 'number': 'ST-1', 'enable': true, 'istransup': true, 'upway': 'safety',"
                + " 'safetyamt': 100, 'transupint': '10', 'minupamt': 10, 'istransdown': true, 'downway': 'polish', 'solidbal': 1000}],"
                + " 'bei_bankbalance': [{'accountbank': 101, 'currency': 1, 'bizdate': '2026-12-09', 'amount': 1555},"
                + " {'accountbank': 104, 'currency': 1, 'bizdate': '2026-12-09', 'amount': 50}],"
                + " 'sch_job': [{'id': 'j-1'}], 'sch_schedule': [{'id': 's-1', 'job': 'j-1', 'status': '0'}],"
                + " 'fca_acctgroup': [{'id': 200, 'number': 'G-200', 'name': 'HQ pool', 'enable': true, 'company': 10, 'currency': 1, 'accountbank': 100,"
                + " 'entrys': [{'bankacct': 101, 'transtrategy': 700, 'autotransup': 900, 'autotransdown': 910},"
                + " {'bankacct': 104, 'transtrategy': 700, 'autotransup': 900, 'autotransdown': 910}]}]}");
        // Scheme 900 is of type transup and tied to schedule s-1, and every test starts with it
        // saved.
        save("{'id': 900, 'number': 'AT-1', 'type': 'transup', 'opername': 'save', 'creator': 1, 'executor': 1, 'sheduleplanid': 's-1'}");
    }

    private static void save(String scheme) {
        // Builds the scheme object from the JSON and runs save on that object rather than on a
        // stored id.
        DynamicObject bill = Json.toObject(EntityMetadataCache.getDataEntityType(SCHEME), JSON.parseObject(scheme.replace('\'', '"')));
        assertTrue(OperationServiceHelper.executeOperate("save", SCHEME, new DynamicObject[]{bill}, null).isSuccess());
    }

    /**
     * A single equality filter; rows come back flat, one per line when entry fields are selected.
     */
    private static DynamicObjectCollection query(String entity, String select, String field, Object value) {
        return QueryServiceHelper.query(entity, select, new QFilter[]{new QFilter(field, "=", value)});
    }

    @Test
    void saveCreatesTheExecutionSchemaWithItsOperation() {
        DynamicObject schema = load("gl_intellexecschema", 900L);
        assertEquals("AT-1", schema.getString("number"));
        assertEquals("execautotrans", schema.getDynamicObjectCollection("operationentry").get(0).getString("oper"));
        save("{'id': 900, 'number': 'AT-1B', 'type': 'transup', 'opername': 'save', 'creator': 1, 'executor': 1, 'sheduleplanid': 's-1'}");
        assertEquals("AT-1B", load("gl_intellexecschema", 900L).getString("number"));
    }

    @Test
    void enableAndDisableSwitchTheSchemaAndTheSchedule() {
        // Enable and disable write 1 and 0 to both the schema's enable field and schedule s-1's
        // status.
        assertTrue(op(SCHEME, "enable", 900).isSuccess());
        assertEquals("1", load("gl_intellexecschema", 900L).getString("enable"));
        assertEquals("1", load("sch_schedule", "s-1").getString("status"));
        assertTrue(op(SCHEME, "disable", 900).isSuccess());
        assertEquals("0", load("gl_intellexecschema", 900L).getString("enable"));
        assertEquals("0", load("sch_schedule", "s-1").getString("status"));
    }

    @Test
    void executingAnUpSchemeMakesATransferUpBillFromTheStrategyAndLogsIt() {
        // Account 101: 1555 - 100 safety = 1455, and cutting to a multiple of 10 gives 1450.
        // Account 104: 50 - 100 leaves nothing to move, so only one line is made and the log
        // counts one success and one failure.
        assertTrue(op(SCHEME, "exec", 900).isSuccess());
        DynamicObjectCollection lines = query("fca_transupbill", "city, entrys.subacct, entrys.transamt", "sourcetype", "autotran");
        assertEquals(1, lines.size());
        assertEquals("深圳市", lines.get(0).getString("city"));
        assertEquals(101L, lines.get(0).getLong("entrys.subacct"));
        assertEquals(0, new BigDecimal("1450").compareTo(lines.get(0).getBigDecimal("entrys.transamt")));
        DynamicObject log = query("fca_autotranslog", "execdetl", "autotrans", "AT-1").get(0);
        assertEquals("自动上划：成功1条，失败1条。", log.getString("execdetl"));
        assertEquals("2", query("gl_intelschemasumlog", "execstatus", "intelschemaid", 900L).get(0).getString("execstatus"));
    }

    @Test
    void eachStrategyWayDecidesTheAmountRoundedToItsUnit() {
        // Group 210 gives each account its own strategy: scale 50% in units of 100, quota 2000,
        // and top-up to 1000 in units of 100.
        FcaTestStore.add("{'fca_transtrategy': [{'id': 701, 'number': 'ST-2', 'enable': true, 'istransup': true, 'upway': 'scale', 'transupscale': 50, 'transupint': '100'},"
                + " {'id': 702, 'number': 'ST-3', 'enable': true, 'istransup': true, 'upway': 'upquota', 'upquotaamt': 2000},"
                + " {'id': 703, 'number': 'ST-4', 'enable': true, 'istransdown': true, 'downway': 'polish', 'solidbal': 1000, 'transdownint': '100'}],"
                + " 'fca_acctgroup': [{'id': 210, 'number': 'G-210', 'enable': true, 'company': 10, 'currency': 1, 'accountbank': 100,"
                + " 'entrys': [{'bankacct': 101, 'transtrategy': 701, 'autotransup': 930}, {'bankacct': 104, 'transtrategy': 702, 'autotransup': 930},"
                + " {'bankacct': 104, 'transtrategy': 703, 'autotransdown': 940}]}]}");
        save("{'id': 930, 'number': 'AT-4', 'type': 'transup', 'opername': 'save', 'creator': 1, 'executor': 1}");
        save("{'id': 940, 'number': 'AT-5', 'type': 'transdown', 'opername': 'save', 'creator': 1, 'executor': 1}");
        assertTrue(op(SCHEME, "execautotrans", 930).isSuccess());
        assertTrue(op(SCHEME, "execautotrans", 940).isSuccess());
        DynamicObjectCollection up = query("fca_transupbill", "entrys.transamt", "acctgrpid", 210L);
        // 1555 × 50% = 777.5, cut to 700; the quota line gets 50, the whole balance of account
        // 104, even though the quota is 2000.
        assertEquals(0, new BigDecimal("700").compareTo(up.get(0).getBigDecimal("entrys.transamt")));
        assertEquals(0, new BigDecimal("50").compareTo(up.get(1).getBigDecimal("entrys.transamt")));
        DynamicObjectCollection down = query("fca_transdownbill", "entrys.transamt", "acctgrpid", 210L);
        // Top-up: 1000 - 50 = 950, and cutting to a multiple of 100 gives 900.
        assertEquals(0, new BigDecimal("900").compareTo(down.get(0).getBigDecimal("entrys.transamt")));
    }

    @Test
    void aDownSchemeThatPaysCommitsTheBillToTheBank() {
        // With operation dosubmitbei the down bill ends in status C and its line is in process;
        // the amount is 1000 - 50 = 950.
        save("{'id': 910, 'number': 'AT-2', 'type': 'transdown', 'opername': 'dosubmitbei', 'creator': 1, 'executor': 1}");
        assertTrue(op(SCHEME, "execautotrans", 910).isSuccess());
        DynamicObjectCollection lines = query("fca_transdownbill", "billstatus, entrys.paystatus, entrys.transamt", "sourcetype", "autotran");
        assertEquals("C", lines.get(0).getString("billstatus"));
        assertEquals("beiproc", lines.get(0).getString("entrys.paystatus"));
        assertEquals(0, new BigDecimal("950").compareTo(lines.get(0).getBigDecimal("entrys.transamt")));
    }

    @Test
    void aTransferSchemeMakesTransferAppliesLineByLine() {
        // Only the first line names a payee, a payee account and a currency; it gives one
        // submitted transfer apply, and the second line is logged as failed.
        save("{'id': 920, 'number': 'AT-3', 'type': 'transfer', 'opername': 'submittransferapply', 'creator': 1, 'executor': 1, 'entry': ["
                + "{'e_payorg': 10, 'e_payeraccbank': 100, 'e_paycurrency': 1, 'e_payee': 11, 'e_payeeaccbank': 101, 'e_transferamt': 250},"
                + " {'e_payorg': 10, 'e_payeraccbank': 100, 'e_transferamt': 50}]}");
        assertTrue(op(SCHEME, "executetransfer", 920).isSuccess());
        assertEquals(1, query("cas_transferapply", "id", "billstatus", "B").size());
        DynamicObjectCollection results = query("fca_autotranslog", "entry2.e_status", "autotrans", "AT-3");
        assertEquals("success", results.get(0).getString("entry2.e_status"));
        assertEquals("fail", results.get(1).getString("entry2.e_status"));
    }

    @Test
    void stopSetsTheStopFlagOfARunningSchemeOnly() {
        // Without a running summary log the scheme counts as finished. Once a log with status 1
        // exists, stop writes the flag to the iep cache, and the flag is then removed so later
        // tests start without it.
        assertEquals("方案执行已完成。", op(SCHEME, "stop", 900).getMessage());
        FcaTestStore.add("{'gl_intelschemasumlog': [{'intelschemaid': 900, 'execstatus': '1'}]}");
        assertTrue(op(SCHEME, "stop", 900).isSuccess());
        assertEquals("stop", AppCache.get("iep").get("iep-intllaccountschema-900stop-flag", String.class));
        AppCache.get("iep").remove("iep-intllaccountschema-900stop-flag");
    }

    @Test
    void deleteRemovesTheSchemeWithItsSchemaScheduleJobAndLogs() {
        // Running the scheme first leaves logs, so delete is checked against a scheme that has
        // them.
        assertTrue(op(SCHEME, "exec", 900).isSuccess());
        assertTrue(op(SCHEME, "delete", 900).isSuccess());
        assertNull(load(SCHEME, 900L));
        assertNull(load("gl_intellexecschema", 900L));
        assertNull(load("sch_schedule", "s-1"));
        assertNull(load("sch_job", "j-1"));
        assertTrue(query("fca_autotranslog", "id", "autotrans", "AT-1").isEmpty());
    }

    @Test
    void aStrategyIsSavedAuditedUnlessItsNumberIsTakenOrAnAmountRuleIsMissing() {
        // Saving a strategy audits it straight away. Strategy 701 reuses ST-1 and picks quota up
        // with no amount, so both messages come back in that order, each ending in a newline.
        assertTrue(op("fca_transtrategy", "save", 700).isSuccess());
        assertEquals("C", load("fca_transtrategy", 700L).getString("status"));
        FcaTestStore.add("{'fca_transtrategy': [{'id': 701, 'number': 'ST-1', 'istransup': true, 'upway': 'upquota'}]}");
        assertEquals("编码已存在。\n按额度上划时上划额度必须大于零。\n", op("fca_transtrategy", "save", 701).getMessage());
    }
}
