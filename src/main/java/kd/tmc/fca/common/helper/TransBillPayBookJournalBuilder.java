/*
 * Turns paid transfer bills into master-account journal postings. Each bill's entries are filtered
 * and copied into JournalInfo objects, and the bill's header fields are repeated on every posting
 * of that bill.
 */
package kd.tmc.fca.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.common.enums.FcaTransDetailStatusEnum;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 划拨单付款成功后登记母账户日记账的数据
 */
public class TransBillPayBookJournalBuilder {

    /**
     * 每条付款成功且未废弃的明细一条日记账：上划单母账户收入，下拨单母账户支出
     */
    public static List<JournalInfo> doJournalInfoList(List<DynamicObject> transBills) {
        List<JournalInfo> journalInfos = new ArrayList<>(16);
        for (DynamicObject transBill : transBills) {
            String entityName = transBill.getDataEntityType().getName();
            for (DynamicObject entry : transBill.getDynamicObjectCollection("entrys")) {
                // An entry is skipped unless its pay status is pay-success, and it is also skipped
                // when its state is discard, so a paid but discarded entry yields no posting.
                if (!FcaTransPayStatusEnum.PAYSUCCESS.getValue().equals(entry.getString("paystatus"))
                        || FcaTransDetailStatusEnum.DISCARD.getValue().equals(entry.getString("state"))) {
                    continue;
                }
                JournalInfo info = new JournalInfo();
                info.setSourceBillType(entityName);
                info.setSourceBillId(transBill.getLong("id"));
                info.setSourceBillEntryId(entry.getLong("id"));
                info.setCompany(transBill.getLong("company"));
                info.setAccountBank(transBill.getLong("accountbank"));
                info.setCurrency(transBill.getLong("currency"));
                // Any entity other than fca_transupbill gives pay, the downward bill included; for
                // example, an upward bill with two paid entries yields two rec postings.
                info.setDirection("fca_transupbill".equals(entityName) ? "rec" : "pay");
                info.setAmount(entry.getBigDecimal("transamt"));
                info.setBizDate(entry.getDate("paydate"));
                journalInfos.add(info);
            }
        }
        return journalInfos;
    }
}
