/*
 * Drives apply bills and pulling through the platform's operations against a fresh store per test.
 * The setup holds a pull rule from pay bills to down apply bills, two pay bills of which only the
 * one in status C passes the rule's filter, an audited down rule that sends lines over 100 to
 * group 200, a second rule for the same organisation, an up apply bill with one empty line, and a
 * down apply bill with no parent organisation.
 */
package kd.tmc.fca.business.opservice.applytransbill;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fca.business.FcaTestStore;
import kd.tmc.fca.business.service.task.PullBillTaskService;

/**
 * 上划、下拨申请单，下拨规则匹配账户组，按采集方案采集付款单生成下拨申请（操作与调度任务）
 */
class ApplyTransBillTest {

    private static final String UP = "fca_applytransupbill";
    private static final String DOWN = "fca_applytransdownbill";
    /**
     * Filter text kept inside a single-quoted JSON value: after the quote swap the escaped quotes
     * stay literal, so the stored filter reads billstatus = C.
     */
    private static final String BILLSTATUS_C = "{\\\"conditions\\\":[{\\\"field\\\":\\\"billstatus\\\",\\\"compare\\\":\\\"=\\\",\\\"value\\\":\\\"C\\\"}]}";
    /**
     * Line filter transamt > 100; a line of 300 matches it, while a line of 50 would not.
     */
    private static final String OVER_100 = "{\\\"conditions\\\":[{\\\"field\\\":\\\"entrys.transamt\\\",\\\"compare\\\":\\\">\\\",\\\"value\\\":\\\"100\\\"}]}";

    @BeforeEach
    void data() {
        // Convert rule UPAPPLY-UP maps parentorg to company, pbankacct to accountbank and the
        // entry id to e_sourcebillentryid, and fixes group 200, channel online, status init and
        // state normal.
        FcaTestStore.open("{'bos_entityobject': [{'id': 1, 'number': 'cas_paybill', 'name': 'pay bill', 'dentityid': 'CASPAY'},"
                + " {'id': 2, 'number': 'fca_applytransdownbill', 'dentityid': 'DOWNAPPLY'}],"
                + " 'fca_pullrule': [{'id': 500, 'number': 'PR-1', 'enable': true, 'status': 'C', 'sourceentity': 1, 'targetentity': 2,"
                + " 'datafilter': '" + BILLSTATUS_C + "', 'rule': 'PAY-DOWNAPPLY'}],"
                + " 'botp_convertrule': [{'id': 'PAY-DOWNAPPLY', 'entrys': [{'targetfield': 'applyamt', 'sourcefield': 'transamt'}]},"
                + " {'id': 'UPAPPLY-UP', 'entrys': [{'targetfield': 'sourcetype', 'value': 'generate'}, {'targetfield': 'company', 'sourcefield': 'parentorg'},"
                + " {'targetfield': 'accountbank', 'sourcefield': 'pbankacct'}, {'targetfield': 'acctgrpid', 'value': '200'},"
                + " {'targetfield': 'e_sourcebillentryid', 'sourcefield': 'id'}, {'targetfield': 'subacct_company', 'sourcefield': 'company'},"
                + " {'targetfield': 'paychanel', 'value': 'online'}, {'targetfield': 'paystatus', 'value': 'init'}, {'targetfield': 'state', 'value': 'normal'}]}],"
                + " 'cas_paybill': [{'id': 5100, 'billstatus': 'C', 'company': 11, 'currency': 1, 'entry': [{'subacct': 104, 'transamt': 300}]},"
                + " {'id': 5200, 'billstatus': 'A', 'company': 11, 'currency': 1, 'entry': [{'subacct': 104, 'transamt': 50}]}],"
                + " 'fca_downrule': [{'id': 600, 'number': 'DR-1', 'enable': true, 'status': 'C', 'org_entry': [{'u_org': 11}],"
                + " 'entryentity': [{'e_datafilter': '" + OVER_100 + "', 'e_acctgroup': 200}]},"
                + " {'id': 610, 'number': 'DR-2', 'org_entry': [{'u_org': 11}], 'entryentity': [{'e_acctgroup': 200}]}],"
                + " 'fca_applytransupbill': [{'id': 3000, 'company': 11, 'parentorg': 10, 'currency': 1, 'entrys': ["
                + "{'id': 3001, 'applyamt': 800, 'subacct': 101, 'pbankacct': 100}, {'id': 3002, 'applyamt': 0, 'subacct': 101, 'pbankacct': 100}]}],"
                + " 'fca_applytransdownbill': [{'id': 3100, 'company': 11, 'currency': 1, 'entrys': [{'applyamt': 500, 'subacct': 104}]}]}");
    }

    /**
     * Reloads the bill on every call, so each check sees what the last operation stored.
     */
    private static DynamicObjectCollection lines(String entity, long id) {
        return load(entity, id).getDynamicObjectCollection("entrys");
    }

    @Test
    void saveTotalsTheLinesAndFillsTheInnerAccount() {
        // The expected amount is the sum of the line amounts, 800 + 0 = 800.
        assertTrue(op(UP, "save", 3000).isSuccess());
        assertEquals(0, load(UP, 3000L).getBigDecimal("amount").compareTo(new java.math.BigDecimal("800")));
        assertEquals(300L, lines(UP, 3000).get(0).getDynamicObject("inneracct").getPkValue());
    }

    @Test
    void submitDropsEmptyLinesAndSetsTransferAmountsUnsubmitClearsThem() {
        assertTrue(op(UP, "save", 3000).isSuccess());
        assertTrue(op(UP, "submit", 3000).isSuccess());
        assertEquals(1, lines(UP, 3000).size());
        assertEquals(0, lines(UP, 3000).get(0).getBigDecimal("transamt").compareTo(new java.math.BigDecimal("800")));
        assertTrue(op(UP, "unsubmit", 3000).isSuccess());
        assertEquals(0, lines(UP, 3000).get(0).getBigDecimal("transamt").signum());
        assertEquals("母账户资金组织不能为空。", op(DOWN, "submit", 3100).getMessage());
    }

    @Test
    void anAuditedApplyBillIsPushedOnceToATransferBillWhichBlocksItsUnaudit() {
        assertTrue(op(UP, "save", 3000).isSuccess());
        assertTrue(op(UP, "submit", 3000).isSuccess());
        assertEquals("源单单据状态必须等于已审核。", op(UP, "push", 3000, "rule", "UPAPPLY-UP").getMessage());
        assertTrue(op(UP, "audit", 3000).isSuccess());
        OperationResult pushed = op(UP, "push", 3000, "rule", "UPAPPLY-UP");
        assertTrue(pushed.isSuccess(), pushed.getMessage());
        DynamicObject transBill = QueryServiceHelper.queryOne("fca_transupbill", "id, sourcetype, entrys.transamt, entrys.e_sourcebillentryid",
                new QFilter[]{new QFilter("sourcebillid", "=", 3000L)});
        assertEquals("generate", transBill.getString("sourcetype"));
        assertEquals(0, transBill.getBigDecimal("entrys.transamt").compareTo(new java.math.BigDecimal("800")));
        assertEquals(3001L, transBill.getLong("entrys.e_sourcebillentryid"));
        assertEquals("明细第1条重复下推。", op(UP, "push", 3000, "rule", "UPAPPLY-UP").getMessage());
        assertEquals("上划申请单已生成上划单，不能反审核。", op(UP, "unaudit", 3000).getMessage());
    }

    @Test
    void saveOfAPulledBillGivesEachLineWithoutAGroupTheMatchedOne() {
        FcaTestStore.add("{'fca_applytransdownbill': [{'id': 3200, 'company': 11, 'currency': 1, 'sourcebillid': 5100, 'entrys': ["
                + "{'applyamt': 300, 'transamt': 300, 'subacct': 104, 'acctgrp': 200}, {'applyamt': 300, 'transamt': 300, 'subacct': 104}]}]}");
        assertTrue(op(DOWN, "save", 3200).isSuccess());
        assertEquals(200L, lines(DOWN, 3200).get(1).getDynamicObject("acctgrp").getPkValue());
        assertEquals(100L, lines(DOWN, 3200).get(1).getDynamicObject("pbankacct").getPkValue());
    }

    @Test
    void aDownRuleIsRefusedForAnOrganisationThatHasOne() {
        // Rule 610 lists organisation 11, which DR-1 already covers, so its save is refused with
        // DR-1's number in the message.
        assertEquals("资金组织【Subsidiary A】已存在编码为【DR-1】的下拨规则。", op("fca_downrule", "save", 610).getMessage());
    }

    @Test
    void pullCreatesDownApplyBillsFromTheSelectedSourceBillsOnceMatchedToTheirGroup() {
        // Pulls with no ids: pay bill 5100 (status C, amount 300) passes the filter and matches
        // DR-1's line filter, which gives group 200, while 5200 in status A is left out. After the
        // pulled bill is audited, a second pull creates no new bill.
        OperationResult first = OperationServiceHelper.executeOperate("pullbill", DOWN, new Object[0], null);
        assertTrue(first.getMessage().startsWith("采集编码【PR-1】来源单据【pay bill】：本次采集成功1张，保存失败0张。"), first.getMessage());
        DynamicObjectCollection pulled = QueryServiceHelper.query(DOWN, "id, parentorg, entrys.acctgrp, entrys.pbankacct",
                new QFilter[]{new QFilter("sourcebillid", "=", 5100L)});
        assertEquals(1, pulled.size());
        assertEquals(10L, pulled.get(0).getLong("parentorg"));
        assertEquals(200L, pulled.get(0).getLong("entrys.acctgrp"));
        assertEquals(100L, pulled.get(0).getLong("entrys.pbankacct"));
        long pulledId = pulled.get(0).getLong("id");
        assertEquals(0, lines(DOWN, pulledId).get(0).getBigDecimal("applyamt").compareTo(new java.math.BigDecimal("300")));
        assertTrue(op(DOWN, "submit", pulledId).isSuccess());
        assertTrue(op(DOWN, "audit", pulledId).isSuccess());
        OperationResult second = OperationServiceHelper.executeOperate("pullbill", DOWN, new Object[0], null);
        assertTrue(second.getMessage().contains("本次采集成功0张"), second.getMessage());
    }

    @Test
    void theScheduledTaskPullsWithItsParameters() {
        // The task reads the target entity and the pull rule as JSON carrying an id, here rule
        // 500, and should then have created a down apply bill from pay bill 5100.
        Map<String, Object> params = new HashMap<>();
        params.put("targetEntity", "{\"id\": \"fca_applytransdownbill\"}");
        params.put("fcaPullRule", "{\"id\": 500}");
        new PullBillTaskService().execute(RequestContext.get(), params);
        DynamicObject pulled = QueryServiceHelper.queryOne(DOWN, "id", new QFilter[]{new QFilter("sourcebillid", "=", 5100L)});
        assertTrue(pulled != null);
    }
}
