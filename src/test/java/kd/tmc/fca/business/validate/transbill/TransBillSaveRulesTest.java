/*
 * Checks the messages of save and submit validations on up transfer bills. save() adds a bill with
 * the given header text and lines to the store and returns the message from saving it, so each
 * assertion pairs one broken rule with its refusal text. Apply bill 3000 is seeded in status A, so
 * the generated-bill test first fails on the source status, then passes that check once the bill
 * is added again as C.
 */
package kd.tmc.fca.business.validate.transbill;

import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fca.business.FcaTestStore;

/**
 * 划拨单保存、提交校验的规则：明细规则、内部账户全有或全无、源单比对与重复下推、下推单据的付款标识与母子账户组、
 * 资金初始化与银企收款行信息
 */
class TransBillSaveRulesTest {

    private static final String UP = "fca_transupbill";

    @BeforeEach
    void data() {
        FcaTestStore.open("{'fca_applytransupbill': [{'id': 3000, 'billstatus': 'A', 'currency': 1, 'entrys': [{'id': 3001, 'transamt': 800}]}]}");
    }

    /**
     * head must end with a comma, since entrys follows it directly.
     */
    private static String save(long id, String head, String... lines) {
        FcaTestStore.add("{'fca_transupbill': [{'id': " + id + ", 'billno': 'T-" + id + "', 'billstatus': 'A', 'company': 10, 'accountbank': 100,"
                + " 'currency': 1, " + head + " 'entrys': [" + String.join(", ", lines) + "]}]}");
        return op(UP, "save", id).getMessage();
    }

    private static String line(long subAcct, int amount, String channel, String more) {
        return "{'subacct': " + subAcct + ", 'subacct_company': 11, 'transamt': " + amount + ", 'paychanel': '" + channel
                + "', 'paystatus': 'init', 'state': 'normal'" + more + "}";
    }

    @Test
    void theLinesMustShareOneChannelCarryAnAmountAndUseTheBankLinkOnlyWhereOpened() {
        assertEquals("第2行的支付渠道与第一行不一致，请修改。", save(1, "'sourcetype': 'manual',", line(104, 10, "online", ""), line(104, 20, "counter", "")));
        assertEquals("第1行划拨金额不允许为零，请输入。", save(2, "'sourcetype': 'manual',", line(104, 0, "online", "")));
        assertEquals("支付渠道为[银企互联]，但是子账户银行账号未开通银企，不允许操作。", save(3, "'sourcetype': 'manual',", line(102, 10, "bei", "")));
        DynamicObject bill = FcaTestStore.load(UP, 1L);
        bill.getDynamicObjectCollection("entrys").get(1).set("paychanel", null);
        assertEquals("第2行支付渠道不允许为空，请选择。", OperationServiceHelper.executeOperate("save", UP, new DynamicObject[]{bill}, null).getMessage());
    }

    @Test
    void innerAccountsMustBeOnAllLinesOrOnNone() {
        // Sub-account 101 has an inner account and 104 has none, so mixing them is refused.
        assertEquals("划拨单内银行账户必须全部与内部账户有关或者全部无关。", save(4, "'sourcetype': 'manual',", line(101, 10, "online", ""), line(104, 10, "online", "")));
    }

    @Test
    void aGeneratedBillNeedsAnAuditedSourceAndIsPushedOnce() {
        assertEquals("源单单据状态必须等于已审核。", save(5, "'sourcetype': 'generate', 'sourcebillid': 3000,", line(104, 10, "online", ", 'e_sourcebillentryid': 3001")));
        FcaTestStore.add("{'fca_applytransupbill': [{'id': 3000, 'billstatus': 'C', 'currency': 1, 'entrys': [{'id': 3001, 'transamt': 800}]}]}");
        assertEquals("明细第1条重复下推。", save(6, "'sourcetype': 'generate', 'sourcebillid': 3000,", line(104, 10, "online", ", 'e_sourcebillentryid': 3001")));
    }

    @Test
    void aBillPushedFromABankDetailIsPassiveAndItsSubAccountInAnEnabledGroup() {
        // A bill pushed from a bank detail must carry the passive payflag: 1 is refused, while 2
        // passes that check and then fails because account 103 is not a parent account of a group.
        assertEquals("收款入账中心下推生成的上划单，属已发生的上划业务，付款标识类别必须置为被动，以免重复支付",
                save(7, "'sourcetype': 'recinitiative', 'payflag': 1,", line(104, 10, "online", "")));
        assertEquals("入账失败，入账账号不是母账户；请检查是否为资金划拨业务，如明确是划拨业务，请维护母子账户组信息或联系系统管理员打开资金调度应用【允许非母子账户组进行上划下拨】参数。",
                save(8, "'sourcetype': 'recinitiative', 'payflag': 2,", line(103, 10, "online", "")));
    }

    @Test
    void submitNeedsTheCashInitOfAnOrgThatAsksForItAndTheBankPlaceOfBeiLines() {
        // Sets app parameter cs105 to '0' for org 10, after which submitting bill 9 asks for org
        // 10's cash initialization; once a finished init is added, a bei line with usage pool
        // fails on the missing country data of account 104's bank.
        FcaTestStore.add("{'bos_appparam': [{'appid': 'd2bb1733000000ac', 'viewtype': '08', 'org': 10, 'key': 'cs105', 'value': '0'}]}");
        save(9, "'sourcetype': 'manual',", line(104, 10, "online", ""));
        assertEquals("请先完成【M-100】的申请公司【Group HQ】初始化。", op(UP, "submit", 9).getMessage());
        FcaTestStore.add("{'cas_cashmgtinit': [{'org': 10, 'isfinishinit': true}]}");
        save(10, "'sourcetype': 'manual',", line(104, 10, "bei", ", 'usage': 'pool'"));
        String message = op(UP, "submit", 10).getMessage();
        assertTrue(message.startsWith("操作失败，银行账户（6222000104）对应银行的国家地区信息不完善，请到【行名行号】维护之后重新选择。"), message);
    }
}
