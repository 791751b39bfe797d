/*
 * Covers the bank-link side of transfer down bills: commit, result sync through the EBPayRpcApi
 * service, status sync, bounce, cancel checks and signatures. Each test starts from audited bill
 * 8000 and saved bill 8100, each with two bank-link lines of 50 in init status, and most tests
 * commit 8000 before syncing so that its lines are in process.
 */
package kd.tmc.fca.business.opservice.transbill;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fca.business.FcaTestStore;

/**
 * 划拨单银企：提交银企、银行结果同步、同步银行状态、驳回退票、银企取消付款校验、CA 签名
 */
class TransBillBankLinkTest {

    private static final String DOWN = "fca_transdownbill";

    private static final String STATUS = "{'payBillId': 8000, 'entityType': 'fca_transdownbill', 'detailList': ["
            + "{'payBillEntryId': 8001, 'bankEntryPayStatus': 'TS', 'bankMsg': 'ok', 'payDate': '2026-12-10'},"
            + " {'payBillEntryId': 8002, 'bankEntryPayStatus': 'TF', 'bankMsg': 'no funds'}]}";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_transdownbill': [" + bill(8000, "C") + ", " + bill(8100, "A") + "]}");
    }

    private static String bill(long id, String status) {
        return "{'id': " + id + ", 'billno': 'TD-" + id + "', 'billstatus': '" + status + "', 'amount': 100, 'company': 10, 'accountbank': 100,"
                + " 'currency': 1, 'acctgrpid': 200, 'creator': 1, 'country': 1, 'province': 'GD', 'city': 'SZ', 'entrys': [" + line(id + 1, 101) + ", " + line(id + 2, 104) + "]}";
    }

    private static String line(long id, long subAcct) {
        // Every line uses channel bei, pay status init and state normal, which is the case
        // TransBillCommitBeiService marks as in process.
        return "{'id': " + id + ", 'subacct': " + subAcct + ", 'subacct_company': 11, 'transamt': 50, 'paychanel': 'bei',"
                + " 'paystatus': 'init', 'state': 'normal', 'entrycountry': 1, 'entryprovince': 'GD', 'entrycity': 'SZ'}";
    }

    private static DynamicObjectCollection lines() {
        return load(DOWN, 8000L).getDynamicObjectCollection("entrys");
    }

    /**
     * Swaps the quotes the same way the store does, then parses the service's string answer.
     */
    private static JSONObject sync(String status) {
        return JSON.parseObject((String) DispatchServiceHelper.invokeBizService("tmc", "fca", "EBPayRpcApi", "syncBankBillStatus",
                DOWN, status.replace('\'', '"')));
    }

    @Test
    void commitSendsTheBeiLinesToTheBank() {
        // Reopens with 8000 in status A, without a creator and with both lines on account 104, so
        // it goes through save, submit, audit and commit; afterwards the creator holds user 1, set
        // by open.
        String stored = bill(8000, "A").replace(" 'creator': 1,", "").replace("'subacct': 101", "'subacct': 104");
        FcaTestStore.open("{'fca_transdownbill': [" + stored + ", " + bill(8100, "A") + "]}");
        for (String opKey : new String[]{"save", "submit", "audit", "commitbei"}) {
            assertTrue(op(DOWN, opKey, 8000).isSuccess(), opKey);
        }
        assertEquals(1L, load(DOWN, 8000L).getDynamicObject("creator").getPkValue());
        assertEquals("beiproc", lines().get(0).getString("paystatus"));
        // The bank bill sums both lines, 50 + 50 = 100, with a count of 2.
        DynamicObject bankBill = QueryServiceHelper.queryOne("bei_banktransbill", "amount, count",
                new QFilter[]{new QFilter("sourcebillid", "=", 8000L)});
        assertEquals(0, bankBill.getBigDecimal("amount").compareTo(new java.math.BigDecimal("100")));
        assertEquals(2, bankBill.getInt("count"));
        assertEquals("只有已审核的单据才能提交银企。", op(DOWN, "commitbei", 8100).getMessage());
        // A write-back answer that carries only the bill id leaves the line in process.
        assertTrue(op(DOWN, "beibackwrite", 8000, "result", "{\"srcBillId\": 8000}").isSuccess());
        assertEquals("beiproc", lines().get(0).getString("paystatus"));
    }

    @Test
    void commitIsRefusedForAnUnsignedBillWhenTheOperationChecksSignatures() {
        // Signatures are checked on audit and commitbei for organisation 10, but only bill 8100 is
        // signed, so the commit of 8000 is refused before any line leaves init.
        FcaTestStore.open("{'bos_signscheme': [{'org': 10, 'entity': 'fca_transdownbill', 'verifyoperate': 'audit,commitbei'}],"
                + " 'bos_signature': [{'entity': 'fca_transdownbill', 'billid': 8100, 'valid': true}],"
                + " 'fca_transdownbill': [" + bill(8000, "C") + "]}");
        assertEquals("bill 8000 has no valid signature", op(DOWN, "commitbei", 8000).getMessage());
        assertEquals("init", lines().get(0).getString("paystatus"));
    }

    @Test
    void theBankResultPaysAndFailsLinesAndPushesTheReceipt() {
        // The paid line is also flagged as a cash bill, and the failed line keeps the bank's
        // message.
        assertTrue(op(DOWN, "commitbei", 8000).isSuccess());
        assertEquals("SUCCESS", sync(STATUS).getString("statusCode"));
        assertEquals("paysuccess", lines().get(0).getString("paystatus"));
        assertEquals("1", lines().get(0).getString("iscashbill"));
        assertEquals("payfail", lines().get(1).getString("paystatus"));
        assertEquals("no funds", lines().get(1).getString("payreturninfo"));
    }

    @Test
    void aBillLockedByAnotherSyncAnswersWithTheLockMessage() {
        // Holding the sync lock on bill 8000 makes the sync answer ERROR and name bill number
        // TD-8000; the lock is released so it does not outlast the test.
        MutexServiceHelper.request("8000", DOWN, "syncPayBillStatus");
        JSONObject result = sync(STATUS);
        assertEquals("ERROR", result.getString("statusCode"));
        assertEquals("单据TD-8000已被锁定，请稍后再试。", result.getString("errMsg"));
        MutexServiceHelper.release("8000", DOWN, "syncPayBillStatus");
    }

    @Test
    void syncBankStatusNeedsABeiLineInProcessOrFailed() {
        // Lines in init do not qualify; after the commit they are in process and the status sync
        // is accepted.
        assertTrue(op(DOWN, "syncbankstatus", 8000).getMessage().startsWith("只有划拨明细【支付渠道 = 银企互联】"));
        assertTrue(op(DOWN, "commitbei", 8000).isSuccess());
        assertTrue(op(DOWN, "syncbankstatus", 8000).isSuccess());
    }

    @Test
    void aBounceSendsThePaidLineBackAndMarksTheBill() {
        assertTrue(op(DOWN, "commitbei", 8000).isSuccess());
        sync(STATUS);
        // A bounce of the paid line sets the bill's repulsed flag and reason and returns the line
        // to state back with its cash flag cleared; back is one of the states the commit service
        // accepts again.
        assertTrue(op(DOWN, "bitback", 8000, "isbitback", "true", "bitbackopinion", "returned").isSuccess());
        DynamicObject bill = load(DOWN, 8000L);
        assertTrue(bill.getBoolean("isrepulsed"));
        assertEquals("returned", bill.getString("repulsedreason"));
        assertEquals("back", lines().get(0).getString("state"));
        assertEquals("0", lines().get(0).getString("iscashbill"));
    }

    @Test
    void beiCancelPayNeedsAPaidLine() {
        // Nothing has been paid yet, so no line qualifies.
        assertEquals("没有符合条件的取消付款明细。", op(DOWN, "beicancelpay", 8000).getMessage());
    }

    @Test
    void theBankResultOfAnUpBillIsTakenEvenWhileABranchOfItIsUnfinished() {
        // An unfinished transaction record for 8200 does not stop its in-process line from being
        // marked paid.
        FcaTestStore.add("{'fca_transupbill': [{'id': 8200, 'billno': 'TU-8200', 'billstatus': 'C', 'company': 10, 'accountbank': 100,"
                + " 'currency': 1, 'acctgrpid': 200, 'entrys': [{'id': 8201, 'subacct': 101, 'subacct_company': 11, 'transamt': 50,"
                + " 'paychanel': 'bei', 'paystatus': 'beiproc', 'state': 'normal'}]}], 'kdtx_unfinished': [{'businessid': '8200'}]}");
        JSONObject result = JSON.parseObject((String) DispatchServiceHelper.invokeBizService("tmc", "fca", "EBPayRpcApi", "syncBankBillStatus",
                "fca_transupbill", "{\"payBillId\": 8200, \"entityType\": \"fca_transupbill\", \"detailList\": [{\"payBillEntryId\": 8201, \"bankEntryPayStatus\": \"TS\"}]}"));
        assertEquals("SUCCESS", result.getString("statusCode"));
        assertEquals("paysuccess", load("fca_transupbill", 8200L).getDynamicObjectCollection("entrys").get(0).getString("paystatus"));
    }
}
