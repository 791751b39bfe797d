package kd.tmc.fca.business.opservice.transbill;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fca.business.FcaTestStore;
import standin.Json;

/**
 * 划拨单生命周期：保存、提交、撤回、审核、反审核、删除、作废
 */
class TransBillLifeCycleTest {

    private static final String UP = "fca_transupbill";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_applytransupbill': [{'id': 3000, 'billstatus': 'C', 'company': 11, 'parentorg': 10, 'currency': 1,"
                + " 'entrys': [{'id': 3001, 'applyamt': 800, 'transamt': 800, 'subacct': 101}]}],"
                + " 'fca_transupbill': [" + bill(1000, "manual", "A", 101, 300, "", "") + ", " + bill(1001, "manual", "C", 101, 300, "", "")
                + ", " + bill(1002, "generate", "A", 101, 900, "'sourcebillid': 3000, ", ", 'e_sourcebillentryid': 3001")
                + ", " + bill(1003, "manual", "A", 102, 50, "", "") + "],"
                + " 'bei_transdetail_cas': [{'id': 5000, 'receredtype': '0'}]}");
    }

    /**
     * head is spliced in before company, so when not empty it must end with a comma and space;
     * line is appended inside the single entry, so it must start with a comma.
     */
    private static String bill(long id, String sourceType, String status, long subAcct, int amount, String head, String line) {
        return "{'id': " + id + ", 'billno': 'TU-" + id + "', 'billstatus': '" + status + "', 'sourcetype': '" + sourceType + "', " + head
                + "'company': 10, 'accountbank': 100, 'currency': 1, 'acctgrpid': 200, 'matchflag': '0', 'entrys': [{'subacct': " + subAcct
                + ", 'subacct_company': 11, 'transamt': " + amount + ", 'paychanel': 'online', 'paystatus': 'init', 'state': 'normal'" + line + "}]}";
    }

    @Test
    void saveTotalsTheLinesAndMarksTheBillUnmatched() {
        assertTrue(op(UP, "save", 1000).isSuccess());
        DynamicObject bill = load(UP, 1000L);
        // compareTo is used instead of equals so that scale does not matter, e.g. 300 and 300.00
        // compare as 0; unmatchamount starts at the full total and matchflag stays 0.
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("unmatchamount")));
        assertEquals("0", bill.getString("matchflag"));
    }

    @Test
    void saveOfABillGeneratedFromAnApplyBillIsHeldToTheApplyAmount() {
        OperationResult result = op(UP, "save", 1002);
        assertFalse(result.isSuccess());
        assertEquals("明细第1条划拨金额必须小于等于800.00。", result.getMessage());
    }

    /** a new up bill pushed from bank detail 5000, saved with those operation variables */
    private static DynamicObject savePushed(kd.bos.dataentity.OperateOption option, long subAcct) {
        // Builds an unsaved bill with the entity type of stored bill 1000, sourcetype
        // recinitiative, source bank detail 5000, payflag 2 and one line of 70; no acctgrpid is
        // given, and the caller expects save to fill in group 200.
        DynamicObject bill = Json.toObject(load(UP, 1000L).getDataEntityType(), com.alibaba.fastjson.JSON.parseObject(
                "{\"billstatus\": \"A\", \"sourcetype\": \"recinitiative\", \"sourcebillid\": 5000, \"company\": 10,"
                        + " \"accountbank\": 100, \"currency\": 1, \"payflag\": 2, \"entrys\": [{\"subacct\": " + subAcct + ", \"transamt\": 70,"
                        + " \"paychanel\": \"online\", \"paystatus\": \"init\", \"state\": \"normal\", \"e_rule_name\": \"rule A\"}]}"));
        // option may be null, as the first caller passes; the second passes operation variables.
        OperationResult result = OperationServiceHelper.executeOperate("save", UP, new DynamicObject[]{bill}, option);
        assertTrue(result.isSuccess(), result.getMessage());
        return load(UP, result.getSuccessPkIds().get(0));
    }

    @Test
    void saveOfABillPushedFromABankDetailWritesTheRecognitionBack() {
        DynamicObject saved = savePushed(null, 101);
        // Save fills group 200, sets matchflag 1, and writes the new bill's id and number, ruleway
        // rule and way rec back onto bank detail 5000.
        assertEquals(200L, saved.getDynamicObject("acctgrpid").getPkValue());
        assertEquals("1", saved.getString("matchflag"));
        DynamicObject detail = load("bei_transdetail_cas", 5000L);
        assertEquals(saved.getPkValue(), detail.getLong("recedbillid"));
        assertEquals(saved.getString("billno"), detail.getString("recedbillnumber"));
        assertEquals("rule", detail.getString("ruleway"));
        assertEquals("rec", detail.getString("way"));
    }

    @Test
    void saveOfABillPushedByHandTakesTheSubAccountGroupAndRemarkGiven() {
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        // The variable is a JSON string: sonacct replaces the passed sub-account 104 with 101,
        // e_remark becomes the line's remark, inner account bank 103 is filled in, and the bank
        // detail's ruleway becomes hand.
        option.setVariableValue("returnDataByOpHand", "{\"sonacct\": 101, \"group\": 200, \"e_remark\": \"by hand\"}");
        DynamicObject line = savePushed(option, 104).getDynamicObjectCollection("entrys").get(0);
        assertEquals(101L, line.getDynamicObject("subacct").getPkValue());
        assertEquals(103L, line.getDynamicObject("inneracctbank").getPkValue());
        assertEquals("by hand", line.getString("remark"));
        assertEquals("hand", load("bei_transdetail_cas", 5000L).getString("ruleway"));
    }

    @Test
    void submitThenUnsubmit() {
        assertTrue(op(UP, "submit", 1000).isSuccess());
        assertEquals("B", load(UP, 1000L).getString("billstatus"));
        // Submit moves A to B and leaves unmatchamount at the 300 total.
        assertEquals(0, new BigDecimal("300").compareTo(load(UP, 1000L).getBigDecimal("unmatchamount")));
        assertTrue(op(UP, "unsubmit", 1000).isSuccess());
        assertEquals("A", load(UP, 1000L).getString("billstatus"));
    }

    @Test
    void submitIsRefusedForAnAuditedBillAndForAFrozenSubAccount() {
        // Bill 1001 is already C and is refused with the saved-status-only message, its status
        // unchanged; bill 1003 is refused because sub-account 102 is frozen, and it stays A.
        assertEquals("只有暂存状态单据才能提交。", op(UP, "submit", 1001).getMessage());
        assertEquals("C", load(UP, 1001L).getString("billstatus"));
        OperationResult frozen = op(UP, "submit", 1003);
        assertFalse(frozen.isSuccess());
        assertEquals("子账户（6222000102）账户状态为冻结，无法操作。", frozen.getMessage());
        assertEquals("A", load(UP, 1003L).getString("billstatus"));
    }

    @Test
    void auditThenUnaudit() {
        assertTrue(op(UP, "submit", 1000).isSuccess());
        assertTrue(op(UP, "audit", 1000).isSuccess());
        DynamicObject audited = load(UP, 1000L);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals(1L, audited.getDynamicObject("auditor").getPkValue());
        assertTrue(op(UP, "unaudit", 1000).isSuccess());
        // Unaudit goes straight back to A, not to B.
        assertEquals("A", load(UP, 1000L).getString("billstatus"));
    }

    @Test
    void unauditIsRefusedOnceALineIsPaid() {
        DynamicObject bill = load(UP, 1001L);
        // Marks the only line of audited bill 1001 paysuccess and saves it directly, without
        // running an operation, so unaudit finds a paid line and refuses, naming bill TU-1001.
        bill.getDynamicObjectCollection("entrys").get(0).set("paystatus", "paysuccess");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        assertEquals("单据号TU-1001的单据中存在付款成功的明细，无法反审核。", op(UP, "unaudit", 1001).getMessage());
    }

    @Test
    void deleteRemovesASavedBillOnly() {
        // Delete works only on status A: audited 1001 is refused, while saved 1000 is removed, so
        // load returns null.
        assertEquals("只有暂存状态单据才能删除。", op(UP, "delete", 1001).getMessage());
        assertTrue(op(UP, "delete", 1000).isSuccess());
        assertNull(load(UP, 1000L));
    }

    @Test
    void voidDiscardsAManualSavedBillOnly() {
        // invalid sets E on manual bill 1000 but refuses 1002, whose sourcetype is generate.
        assertTrue(op(UP, "invalid", 1000).isSuccess());
        assertEquals("E", load(UP, 1000L).getString("billstatus"));
        assertEquals("手工创建的单据才能作废。", op(UP, "invalid", 1002).getMessage());
    }
}
