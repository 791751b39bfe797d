package kd.tmc.fca.business.opservice.transbill;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fca.business.FcaTestStore;

/**
 * 划拨单作废明细，及变更支付渠道单
 */
class TransBillDiscardAndChangePayTest {

    private static final String UP = "fca_transupbill";
    private static final String CHG = "fca_transchgbill";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_transupbill': [{'id': 6000, 'billno': 'TU-6000', 'billstatus': 'C', 'sourcetype': 'manual', 'company': 10,"
                + " 'accountbank': 100, 'currency': 1, 'acctgrpid': 200, 'entrys': [" + line(6001, "init", "normal") + ", "
                + line(6002, "paysuccess", "normal") + ", " + line(6003, "payfail", "back") + "]}],"
                + " 'fca_transchgbill': [{'id': 6200, 'billstatus': 'A', 'sourcebillid': 6000, 'sourcebilltype': 'fca_transupbill',"
                + " 'paychan': 'counter', 'prevpaychan': 'online', 'entrys': [{'sourceentryid': '6003'}]}]}");
    }

    /**
     * Every line gets amount 10, sub-account 104 and channel online; only pay status and state
     * differ between lines.
     */
    private static String line(long id, String payStatus, String state) {
        return "{'id': " + id + ", 'subacct': 104, 'subacct_company': 11, 'transamt': 10, 'paychanel': 'online', 'paystatus': '"
                + payStatus + "', 'state': '" + state + "'}";
    }

    @Test
    void discardMarksTheChosenLinesAndPaysTheBillWhenTheRestIsPaid() {
        assertTrue(op(UP, "discarddetail", 6000, "discardIndex", "0,2", "reason", "wrong account").isSuccess());
        DynamicObject bill = load(UP, 6000L);
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("entrys");
        assertEquals("discard", lines.get(0).getString("state"));
        assertEquals("wrong account", lines.get(2).getString("discard_reason"));
        // The discarding user is stored as user 1, the same id the lifecycle test expects as
        // auditor.
        assertEquals(1L, lines.get(2).getDynamicObject("discard_user").getPkValue());
        assertEquals("normal", lines.get(1).getString("state"));
        assertEquals("P", bill.getString("billstatus"));
    }

    @Test
    void discardIsRefusedForAPaidLine() {
        // Index 1 is the paysuccess line; the message says only lines whose pay status is failed
        // or empty can be discarded.
        assertEquals("操作失败，只有付款状态为交易失败或空才能作废明细。", op(UP, "discarddetail", 6000, "discardIndex", "1", "reason", "x").getMessage());
    }

    @Test
    void changePayIsAllowedOnlyWhileNoLineIsPaid() {
        // Bill 6000 holds a paid line, so changepay is refused with a message requiring every line
        // to be ready-to-submit or failed; bill 6100 has only init and payfail lines and passes.
        assertEquals("明细付款状态必须全为准备提交和交易失败。", op(UP, "changepay", 6000).getMessage());
        FcaTestStore.open("{'fca_transupbill': [{'id': 6100, 'billstatus': 'C', 'entrys': [" + line(6101, "init", "normal") + ", "
                + line(6102, "payfail", "back") + "]}]}");
        assertTrue(op(UP, "changepay", 6100).isSuccess());
    }

    @Test
    void savingAChangePayBillMarksTheTransferBillAndASecondOneIsRefused() {
        assertTrue(op(CHG, "save", 6200).isSuccess());
        // Save flags the source bill, and while that flag is set a second change bill 6300 on the
        // same source is refused.
        assertTrue(load(UP, 6000L).getBoolean("ischangepaych"));
        assertTrue(op(CHG, "submit", 6200).isSuccess());
        FcaTestStore.add("{'fca_transchgbill': [{'id': 6300, 'billstatus': 'A', 'sourcebillid': 6000, 'sourcebilltype': 'fca_transupbill'}]}");
        assertEquals("单据正在变更支付渠道，无法变更支付渠道。", op(CHG, "save", 6300).getMessage());
    }

    @Test
    void auditingAChangePayBillSwitchesTheChannelOfItsLines() {
        assertTrue(op(CHG, "save", 6200).isSuccess());
        assertTrue(op(CHG, "submit", 6200).isSuccess());
        assertTrue(op(CHG, "audit", 6200).isSuccess());
        DynamicObject bill = load(UP, 6000L);
        // Audit clears the flag, copies paychan counter onto line index 2 (entry 6003) and moves
        // its state from back to normal.
        assertFalse(bill.getBoolean("ischangepaych"));
        DynamicObject line = bill.getDynamicObjectCollection("entrys").get(2);
        assertEquals("counter", line.getString("paychanel"));
        assertEquals("normal", line.getString("state"));
        assertTrue(op(CHG, "unaudit", 6200).isSuccess());
        // Unaudit returns the change bill to status A.
        assertEquals("A", load(CHG, 6200L).getString("billstatus"));
    }

    @Test
    void deletingAChangePayBillReleasesTheTransferBill() {
        assertTrue(op(CHG, "save", 6200).isSuccess());
        assertTrue(op(CHG, "delete", 6200).isSuccess());
        // Delete clears the flag that save set.
        assertFalse(load(UP, 6000L).getBoolean("ischangepaych"));
    }
}
