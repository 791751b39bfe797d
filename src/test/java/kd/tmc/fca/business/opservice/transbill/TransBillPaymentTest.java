/*
 * Covers paying up (fca_transupbill) and down (fca_transdownbill) transfer bills, and the target
 * bills that payment produces: cash pay and receipt bills, inner-finance handle bills and bank
 * journal rows. Each seeded bill has one line whose id is the bill id plus one, and targets and
 * journals are looked up by that entry id. Pay, cancelpay, bookjournal and the manual push and
 * cancel operations run through FcaTestStore.op. Each test then checks the line flags iscashbill,
 * isifmbill and isinneracccashbill against the number of targets found.
 */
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.business.FcaTestStore;

/**
 * 划拨单付款、取消付款，及其生成的回单、内部金融单据与日记账
 */
class TransBillPaymentTest {

    private static final String UP = "fca_transupbill";
    private static final String DOWN = "fca_transdownbill";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_transupbill': [" + bill(2000, "C", 104, "init", "") + ", " + bill(2200, "P", 104, "paysuccess", "") + ", "
                + bill(2300, "C", 104, "init", "") + "],"
                + " 'fca_transdownbill': [" + bill(2100, "C", 101, "init", ", 'inneracctbank': 103") + ", "
                + bill(2400, "P", 101, "paysuccess", ", 'inneracctbank': 103") + "],"
                + " 'cas_paybill': [{'id': 2390, 'sourcebilltype': 'fca_transupbill', 'sourcebillid': 2300,"
                + " 'entry': [{'e_sourcebillid': 2300, 'e_sourcebillentryid': 2301}]}],"
                + " 'ifm_rectransbill': [{'id': 2391, 'sourcebilltype': 'fca_transupbill', 'sourcebillid': 2300, 'sourcebillentryid': 2301}]}");
    }

    private static String bill(long id, String status, long subAcct, String payStatus, String line) {
        return "{'id': " + id + ", 'billno': 'T-" + id + "', 'billstatus': '" + status + "', 'sourcetype': 'manual', 'company': 10,"
                + " 'accountbank': 100, 'currency': 1, 'acctgrpid': 200, 'entrys': [{'id': " + (id + 1) + ", 'subacct': " + subAcct
                + ", 'subacct_company': 11, 'transamt': 60, 'paychanel': 'online', 'paystatus': '" + payStatus + "', 'state': 'normal'" + line + "}]}";
    }

    private static DynamicObject line(String entity, long billId) {
        return load(entity, billId).getDynamicObjectCollection("entrys").get(0);
    }

    private static DynamicObjectCollection targets(String entity, long entryId) {
        // cas_ bills keep the source entry id on their entry collection and other targets keep it
        // on the header, e.g. cas_paybill filters on entry.e_sourcebillentryid while
        // ifm_transhandlebill filters on sourcebillentryid.
        String path = entity.startsWith("cas_") ? "entry.e_sourcebillentryid" : "sourcebillentryid";
        return QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter(path, "=", entryId)});
    }

    private static int journals(long entryId) {
        // Counts journal rows by source entry id alone, whatever their source bill type.
        return QueryServiceHelper.query("cas_bankjournal", "id", new QFilter[]{new QFilter("sourcebillentryid", "=", entryId)}).size();
    }

    @Test
    void payOfATransferUpBillBooksTheJournalAndPushesTheSubAccountReceipt() {
        // paydate is passed as yyyyMMdd and read back from the line with the same pattern.
        assertTrue(op(UP, "pay", 2000, "paydate", "20261205").isSuccess());
        assertEquals("P", load(UP, 2000L).getString("billstatus"));
        DynamicObject line = line(UP, 2000);
        assertEquals("paysuccess", line.getString("paystatus"));
        assertEquals(1L, line.getDynamicObject("payuser").getPkValue());
        assertEquals("20261205", new java.text.SimpleDateFormat("yyyyMMdd").format(line.getDate("paydate")));
        assertEquals("1", line.getString("iscashbill"));
        assertEquals(1, targets("cas_paybill", 2001).size());
        assertEquals(1, journals(2001));
    }

    @Test
    void payOfAnInnerAccountTransferPushesTheInnerFinanceBillAndBothReceipts() {
        // A down bill on inner sub-account 101 sets all three flags and pushes a handle bill, a
        // pay bill and a rec bill, but books no journal row.
        assertTrue(op(DOWN, "pay", 2100).isSuccess());
        DynamicObject line = line(DOWN, 2100);
        assertEquals("1", line.getString("iscashbill"));
        assertEquals("1", line.getString("isifmbill"));
        assertEquals("1", line.getString("isinneracccashbill"));
        assertEquals(1, targets("ifm_transhandlebill", 2101).size());
        assertEquals(1, targets("cas_paybill", 2101).size());
        assertEquals(1, targets("cas_recbill", 2101).size());
        assertEquals(0, journals(2101));
    }

    @Test
    void cancelPayTakesBackWhatThePaymentGenerated() {
        assertTrue(op(DOWN, "pay", 2100).isSuccess());
        // Cancel pay resets the line to init, clears isifmbill and deletes all three targets; a
        // second cancel finds no line to cancel.
        assertTrue(op(DOWN, "cancelpay", 2100).isSuccess());
        DynamicObject line = line(DOWN, 2100);
        assertEquals("init", line.getString("paystatus"));
        assertEquals("0", line.getString("isifmbill"));
        assertEquals(0, targets("ifm_transhandlebill", 2101).size() + targets("cas_paybill", 2101).size() + targets("cas_recbill", 2101).size());
        assertEquals("没有符合条件的取消付款明细。", op(DOWN, "cancelpay", 2100).getMessage());
    }

    @Test
    void cancelPayIsRefusedOnceAReceiptHasAVoucher() {
        // Re-adds paid bill 2200 with iscashbill 1, links it through botp_billtracker to handle
        // bill 9001 and pay bill 9002, and gives each a voucher in ai_daptracker, so cancel pay is
        // refused, naming pay bill PAY-9002.
        FcaTestStore.add("{'fca_transupbill': [" + bill(2200, "P", 104, "paysuccess", ", 'iscashbill': '1'") + "],"
                + " 'ifm_transhandlebill': [{'id': 9001}], 'cas_paybill': [{'id': 9002, 'billno': 'PAY-9002'}],"
                + " 'botp_billtracker': [{'sentity': 'fca_transupbill', 'sbillid': 2200, 'tentity': 'ifm_transhandlebill', 'tbillid': 9001},"
                + " {'sentity': 'fca_transupbill', 'sbillid': 2200, 'tentity': 'cas_paybill', 'tbillid': 9002}],"
                + " 'ai_daptracker': [{'billtype': 'ifm_transhandlebill', 'sourcebillid': 9001, 'voucherid': '9501'},"
                + " {'billtype': 'cas_paybill', 'sourcebillid': 9002, 'voucherid': '9502'}], 'gl_voucher': [{'id': 9501}, {'id': 9502}]}");
        assertEquals("子账户银行账号付款回单【PAY-9002】已生成凭证，暂不允许进行取消付款操作。", op(UP, "cancelpay", 2200).getMessage());
    }

    @Test
    void bookJournalByHandBooksEachPaidLineOnce() {
        assertTrue(op(UP, "bookjournal", 2200).isSuccess());
        assertEquals(1, journals(2201));
        // A second bookjournal on 2200 is refused as already booked; down bill 2400 is refused
        // because inner accounts are booked in inner finance.
        assertEquals("划拨单已经登记日记账。", op(UP, "bookjournal", 2200).getMessage());
        assertEquals("内部账户不需要登账，在内部金融登账。", op(DOWN, "bookjournal", 2400).getMessage());
    }

    @Test
    void pushByHandGeneratesTheMissingTargetsAndFlags() {
        assertTrue(op(DOWN, "pushifm", 2400).isSuccess());
        assertTrue(op(DOWN, "pushinnercas", 2400).isSuccess());
        assertTrue(op(DOWN, "pushcas", 2400).isSuccess());
        DynamicObject line = line(DOWN, 2400);
        assertEquals("1", line.getString("isifmbill"));
        assertEquals("1", line.getString("isinneracccashbill"));
        assertEquals("1", line.getString("iscashbill"));
        assertEquals("划拨单已生成付款回单。", op(DOWN, "pushcas", 2400).getMessage());
        assertEquals("子账户内部账号为空或者是否下推内部金融为否。", op(UP, "pushifm", 2200).getMessage());
    }

    @Test
    void cancelByHandRemovesTargetsLeftForUnpaidLines() {
        assertTrue(op(UP, "cancelcas", 2300).isSuccess());
        assertEquals(0, targets("cas_paybill", 2301).size());
        assertTrue(op(DOWN, "pushifm", 2400).isSuccess());
        DynamicObject bill = load(DOWN, 2400L);
        // After pushifm, a direct save forces the line back to init with isifmbill 0, so cancelifm
        // sees an unpaid line and deletes the handle bill.
        bill.getDynamicObjectCollection("entrys").get(0).set("paystatus", "init");
        bill.getDynamicObjectCollection("entrys").get(0).set("isifmbill", "0");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{bill});
        assertTrue(op(DOWN, "cancelifm", 2400).isSuccess());
        assertEquals(0, targets("ifm_transhandlebill", 2401).size());
    }

    @Test
    void aBillWhoseBranchFailedStaysLockedForTheNextOperation() {
        FcaTestStore.open("{'cas_bankjournal': [{'sourcebilltype': 'fca_transupbill', 'sourcebillid': 2000, 'sourcebillentryid': 2001}],"
                + " 'fca_transupbill': [" + bill(2000, "C", 104, "init", "") + "]}");
        assertTrue(op(UP, "pay", 2000).isSuccess());
        assertEquals("0", line(UP, 2000).getString("iscashbill"));
        kd.bos.entity.operate.result.OperationResult refused = op(UP, "cancelpay", 2000);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("还在分布式事务中，不能操作。"), refused.getMessage());
    }
}
