package kd.tmc.fca.business.validate.acctgroup;

import static kd.tmc.fca.business.FcaTestStore.load;
import static kd.tmc.fca.business.FcaTestStore.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fca.business.FcaTestStore;
import standin.Json;

/**
 * 母子账户组保存、启用、批量录入、生成债权关系，及划拨单内部账户升级
 */
class AcctGroupTest {

    private static final String GROUP = "fca_acctgroup";

    @BeforeEach
    void data() {
        // Group 230 belongs to company 12, and the text passed to group() closes its entry and
        // opens a second one, so both entries use account 105 and save fails on the company and on
        // the repeat.
        FcaTestStore.open("{'bos_org': [{'id': 12, 'name': 'Subsidiary B'}],"
                + " 'bd_accountbanks': [{'id': 105, 'bankaccountnumber': '6222000105', 'company': 12, 'bank': 1, 'acctstatus': 'normal'}],"
                + " 'fca_acctgroup': [" + group(210, 10, "101") + ", " + group(220, 10, "105") + ", " + group(230, 12, "105}, {'bankacct': 105")
                + ", " + group(240, 10, "104") + "],"
                + " 'fca_transupbill': [{'id': 7000, 'billstatus': 'C', 'company': 10, 'accountbank': 100, 'currency': 1,"
                + " 'entrys': [{'id': 7001, 'subacct': 101, 'transamt': 5}]}]}");
    }

    /**
     * subAccts is pasted raw after bankacct, so one string can close the entry and open another.
     */
    private static String group(long id, long company, String subAccts) {
        return "{'id': " + id + ", 'number': 'G-" + id + "', 'name': 'pool " + id + "', 'company': " + company
                + ", 'currency': 1, 'accountbank': 100, 'entrys': [{'bankacct': " + subAccts + "}]}";
    }

    @Test
    void saveStoresAGroupWhoseSubAccountsAreFree() {
        assertTrue(op(GROUP, "save", 220).isSuccess());
    }

    @Test
    void saveRefusesASubAccountOfAnotherEnabledGroupAnotherCompanyAndRepeats() {
        // Group 210 lists sub-account 101, already a sub-account of enabled group G-200, so save
        // is refused; both of 230's messages come joined by a newline; group 250, with no entries,
        // is refused.
        assertEquals("保存失败，子账户银行账号：6222000101 币种：人民币，已被指定为母子账户组HQ pool（编号：G-200）的子账户，不能重复指定。",
                op(GROUP, "save", 210).getMessage());
        assertEquals("母子账户组的资金组织与母账号的资金组织不一致。\n子账户银行账号：6222000105 在母子账户组内重复。", op(GROUP, "save", 230).getMessage());
        FcaTestStore.add("{'fca_acctgroup': [{'id': 250, 'number': 'G-250', 'company': 10, 'currency': 1}]}");
        assertEquals("请至少录入一条子账户分录。", op(GROUP, "save", 250).getMessage());
    }

    @Test
    void saveWarnsWhenTheSubAccountIsOfAnotherBankCategory() {
        // Moves group 240's first entry to account 105 and adds one on 104; save then reports a
        // warning, not an error, naming 6222000104.
        DynamicObject group = load(GROUP, 240L);
        group.getDynamicObjectCollection("entrys").get(0).set("bankacct", 105);
        group.getDynamicObjectCollection("entrys").addNew().set("bankacct", 104);
        OperationResult result = OperationServiceHelper.executeOperate("save", GROUP, new DynamicObject[]{group}, null);
        assertEquals(ErrorLevel.Warning, result.getAllErrorOrValidateInfo().get(0).getLevel());
        assertTrue(result.getAllErrorOrValidateInfo().get(0).getMessage().contains("6222000104"));
    }

    @Test
    void enableEnablesAFreeGroupAndRefusesATakenSubAccount() {
        // Enable runs the save checks too: 220 is enabled, while 210 gets the same
        // taken-sub-account message as save.
        assertTrue(op(GROUP, "enable", 220).isSuccess());
        assertTrue(load(GROUP, 220L).getBoolean("enable"));
        assertTrue(op(GROUP, "enable", 210).getMessage().startsWith("保存失败，子账户银行账号：6222000101"));
    }

    @Test
    void batchInputNeedsContentForTheChosenField() {
        // A single space counts as empty content for the chosen field autotransup; a real value
        // such as AT-1 passes.
        DynamicObject input = Json.toObject(EntityMetadataCache.getDataEntityType("fca_batchinput"),
                JSON.parseObject("{\"batchfield\": \"autotransup\", \"batchcontent_autoup\": \" \"}"));
        assertEquals("批量录入的内容不能为空。", OperationServiceHelper.executeOperate("btnok", "fca_batchinput", new DynamicObject[]{input}, null).getMessage());
        input.set("batchcontent_autoup", "AT-1");
        assertTrue(OperationServiceHelper.executeOperate("btnok", "fca_batchinput", new DynamicObject[]{input}, null).isSuccess());
    }

    @Test
    void linkPayRelationNeedsAnEnabledGroup() {
        // Group 210 is not enabled and is refused; group 200 succeeds.
        assertEquals("请至少选中一条已启用的母子账户数据。", op(GROUP, "synlinkpay", 210).getMessage());
        assertTrue(op(GROUP, "synlinkpay", 200).isSuccess());
    }

    @Test
    void upgradeFillsTheInnerAccountOfSavedTransferBillLines() {
        Object result = DispatchServiceHelper.invokeBizService("tmc", "fca", "TransEntryInnerAcctUpgradeService", "upgrade");
        assertEquals("{\"statusCode\":\"SUCCESS\"}", result);
        DynamicObject line = load("fca_transupbill", 7000L).getDynamicObjectCollection("entrys").get(0);
        assertEquals(103L, line.getDynamicObject("inneracctbank").getPkValue());
    }
}
