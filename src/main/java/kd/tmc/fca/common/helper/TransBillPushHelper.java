/*
 * Lists the fields that the push, pay and sync operations of transfer bills load, and names the
 * cash and internal-finance bills they create. The three mapping methods each test only for
 * fca_transupbill, so any other entity name, the downward bill included, takes the second choice.
 */
package kd.tmc.fca.common.helper;

import java.util.Arrays;
import java.util.Collection;

/**
 * 划拨单下推、付款、同步帮助类
 */
public class TransBillPushHelper {

    /**
     * 下推、付款、同步操作需要加载的字段
     */
    public static Collection<String> buildSelectors() {
        return Arrays.asList("billno", "billstatus", "sourcetype", "sourcebillid", "company", "currency", "accountbank",
                "entrys", "entrys.state", "entrys.paystatus", "entrys.paychanel", "entrys.iscashbill", "entrys.isifmbill",
                "entrys.isinneracccashbill", "entrys.subacct", "entrys.subacct_company", "entrys.inneracctbank",
                "entrys.transamt", "entrys.payuser", "entrys.paydate", "entrys.submitpaytime", "entrys.payreturninfo",
                "entrys.discard_reason", "entrys.discard_user", "entrys.discard_time", "entrys.bankcheckflag");
    }

    /**
     * 子账户银行账户的现金回单：上划单为付款单，下拨单为收款单
     */
    public static String getCasTargetEntityName(String transEntityName) {
        // On the sub-account's bank account an upward transfer is money going out, hence a payment
        // bill; the internal-account variant below gives the reverse pair.
        return "fca_transupbill".equals(transEntityName) ? "cas_paybill" : "cas_recbill";
    }

    /**
     * 子账户内部账户的现金回单：上划单为收款单，下拨单为付款单
     */
    public static String getInnerAccTransCasTargetEntityName(String transEntityName) {
        return "fca_transupbill".equals(transEntityName) ? "cas_recbill" : "cas_paybill";
    }

    /**
     * 内部金融交易处理单：上划单为收款交易处理单，下拨单为付款交易处理单
     */
    public static String getIfmTargetEntityName(String transEntityName) {
        return "fca_transupbill".equals(transEntityName) ? "ifm_rectransbill" : "ifm_transhandlebill";
    }
}
