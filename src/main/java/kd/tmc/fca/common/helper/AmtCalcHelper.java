/*
 * Computes automatic transfer amounts for a sub account from its transfer strategy. Both public
 * methods return null when the strategy's enable flag is off. Otherwise they take a fixed quota,
 * or derive an amount from the latest bank balance, floor it to the strategy's rounding unit and
 * return zero when it falls below the minimum. The balance is the newest bei_bankbalance row for
 * the account and currency, and zero when none exists.
 */
package kd.tmc.fca.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * 按划转策略计算自动划拨金额，子账户余额取银行最近一次的余额
 */
public class AmtCalcHelper {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 下拨金额：补足固定余额（按取整单位向下取整，小于最低下拨金额时为零）或下拨额度；策略不下拨时为空
     */
    public static BigDecimal getBillTransDownRefTransAmt(DynamicObject subAcct, Object currencyId, DynamicObject transStrategy) {
        if (!transStrategy.getBoolean("istransdown")) {
            return null;
        }
        if (FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(transStrategy.getString("downway"))) {
            return transStrategy.getBigDecimal("downquotaamt");
        }
        // Example: fixed balance 10000, balance 3250 and unit 100 give 6750, floored to 6700. A
        // balance above the fixed balance gives a negative amount, which becomes zero whenever the
        // minimum is zero or more.
        BigDecimal amount = roundDown(transStrategy.getBigDecimal("solidbal").subtract(balance(subAcct, currencyId)),
                String2DecUtil.string2Dec(transStrategy.getString("transdownint")));
        return amount.compareTo(transStrategy.getBigDecimal("mindownamt")) < 0 ? BigDecimal.ZERO : amount;
    }

    /**
     * 上划金额：上划额度（不超过余额），或余额的比例、余额减安全余额（按取整单位向下取整，小于最低上划金额时为零）；策略不上划时为空
     */
    public static BigDecimal getBillTransUpRefTransAmt(DynamicObject subAcct, Object currencyId, DynamicObject transStrategy, Long subAcctCompanyId) {
        if (!transStrategy.getBoolean("istransup")) {
            return null;
        }
        BigDecimal balance = balance(subAcct, currencyId);
        String upWay = transStrategy.getString("upway");
        if (FcaUpWayEnum.ISUPQUOTA.getValue().equals(upWay)) {
            // The quota is capped at the current balance, so quota 5000 with balance 3000 gives
            // 3000. Neither rounding nor the minimum applies on this path.
            return transStrategy.getBigDecimal("upquotaamt").min(balance);
        }
        // transupscale is read as a percentage: balance 12345.67 at 30 gives 370370.10 / 100,
        // truncated to 3703.70 before unit rounding.
        BigDecimal amount = FcaUpWayEnum.ISSCALE.getValue().equals(upWay)
                ? balance.multiply(transStrategy.getBigDecimal("transupscale")).divide(HUNDRED, 2, RoundingMode.DOWN)
                : balance.subtract(transStrategy.getBigDecimal("safetyamt"));
        amount = roundDown(amount, String2DecUtil.string2Dec(transStrategy.getString("transupint")));
        return amount.compareTo(transStrategy.getBigDecimal("minupamt")) < 0 ? BigDecimal.ZERO : amount;
    }

    private static BigDecimal roundDown(BigDecimal amount, BigDecimal unit) {
        // A zero or negative unit means no rounding.
        if (unit.signum() <= 0) {
            return amount;
        }
        // FLOOR rounds toward negative infinity, so 6750 with unit 100 becomes 6700 and -750
        // becomes -800.
        return amount.divide(unit, 0, RoundingMode.FLOOR).multiply(unit);
    }

    private static BigDecimal balance(DynamicObject bankAcct, Object currencyId) {
        DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "amount", new QFilter[]{
                new QFilter("accountbank", "=", bankAcct.getPkValue()), new QFilter("currency", "=", currencyId)}, "bizdate desc");
        return balances.isEmpty() ? BigDecimal.ZERO : balances.get(0).getBigDecimal("amount");
    }
}
