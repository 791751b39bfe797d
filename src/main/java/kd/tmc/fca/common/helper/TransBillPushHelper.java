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
}
