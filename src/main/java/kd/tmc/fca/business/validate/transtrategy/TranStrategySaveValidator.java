/*
 * Checks an account transfer strategy before it is saved and gathers every problem into one error
 * per strategy. For each record it tests number uniqueness against other fca_transtrategy rows and
 * requires at least one direction. Then, for each enabled direction (up and down), it checks the
 * chosen way and the amount that way depends on. Each failed rule adds the message of an
 * FcaException built from a TransErrorCode entry, one per line, and the collected text is reported
 * once at the end.
 */
package kd.tmc.fca.business.validate.transtrategy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fca.common.enums.FcaDownWayEnum;
import kd.tmc.fca.common.enums.FcaUpWayEnum;
import kd.tmc.fca.common.errorcode.ErrorCodeUtils;
import kd.tmc.fca.common.errorcode.TransErrorCode;
import kd.tmc.fca.common.exception.FcaException;
import kd.tmc.fca.common.util.String2DecUtil;

/**
 * 账户划转策略
 */
public class TranStrategySaveValidator extends AbstractTmcBizOppValidator {

    public TranStrategySaveValidator() {
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for(ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject strategy = dataEntity.getDataEntity();
            // Collects all rule messages for this strategy so the user sees them together instead
            // of only the first failure.
            StringBuilder messages = new StringBuilder();
            QFilter qFilter = new QFilter("number", "=", dataEntity.getBillNo());
            // Excluding the record's own id lets an existing strategy be re-saved under its
            // number; a new record with no id is compared against all rows.
            if(dataEntity.getBillPkId() != null) {
                qFilter.and("id", "<>", dataEntity.getBillPkId());
            }

            boolean isExists = QueryServiceHelper.exists("fca_transtrategy", new QFilter[] {qFilter});
            if (isExists) {
                FcaException fcaException = new FcaException(new TransErrorCode().EXISTNUMBER());
                messages.append(fcaException.getMessage()).append('\n');
            }
            // Both flags off fails here; both on is allowed and runs both blocks below.
            if (!strategy.getBoolean("istransup") && !strategy.getBoolean("istransdown")) {
                FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPANDDOWN());
                messages.append(fcaException.getMessage()).append('\n');
            }
            // Example for the upward minimum check: transupint "1000", a non-quota upway and
            // minupamt 500 add MUSTUPCOMPARE; minupamt of 1000 or more, or a transupint of 0,
            // passes.
            if (strategy.getBoolean("istransup")) {
                //可转入的最小金额
                if ((BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(strategy.getString("transupint"))) < 0) &&
                        strategy.getBoolean("istransup") &&
                        !FcaUpWayEnum.ISUPQUOTA.getValue().equals(strategy.getString("upway")) &&
                        strategy.getBigDecimal("minupamt").compareTo(
                                String2DecUtil.string2Dec(strategy.getString("transupint"))) < 0) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTUPCOMPARE());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                if (EmptyUtil.isEmpty(strategy.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPWAY());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                //转入授权额度
                if ((BigDecimal.ZERO.compareTo((BigDecimal)strategy.get("upquotaamt")) >= 0) && FcaUpWayEnum.ISUPQUOTA.getValue().equals(strategy.get("upway"))) {
                    // A quota way requires upquotaamt above zero; zero or a negative amount adds
                    // this message.
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPQUOTAAMT());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                //转入比例
                if ((BigDecimal.ZERO.compareTo((BigDecimal)strategy.get("transupscale")) == 0)
                                && FcaUpWayEnum.ISSCALE.getValue().equals(strategy.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITETRANSUPSCALE());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                // The safety way requires safetyamt above zero.
                if (BigDecimal.ZERO.compareTo((BigDecimal)strategy.get("safetyamt")) >= 0
                        && FcaUpWayEnum.ISSAFETY.getValue().equals(strategy.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESAFETYAMT());
                    messages.append(fcaException.getMessage()).append('\n');
                }
            }
            if (strategy.getBoolean("istransdown")) {
                //可转出的最小金额
                if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(strategy.getString("transdownint"))) < 0 &&
                        strategy.getBoolean("istransdown") &&
                        FcaDownWayEnum.ISPOLISH.getValue().equals(strategy.getString("downway")) &&
                        strategy.getBigDecimal("mindownamt").compareTo(
                        String2DecUtil.string2Dec(strategy.getString("transdownint"))) < 0
                ) {
                    // Unlike the upward check, the downward minimum is compared only when downway
                    // is the ISPOLISH way; for example, transdownint "200" with mindownamt 100
                    // adds MUSTDOWNCOMPARE.
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTDOWNCOMPARE());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                //转出方式
                if (strategy.getBoolean("istransdown") && StringUtils.isBlank(strategy.get("downway"))) {
                    // An unset downway adds this message.
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNWAY());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                //转出授权额度
                if (BigDecimal.ZERO.compareTo((BigDecimal)strategy.get("downquotaamt")) >= 0 &&
                        FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(strategy.get("downway"))) {
                    // The down-quota way requires downquotaamt above zero.
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNQUOTAAMT());
                    messages.append(fcaException.getMessage()).append('\n');
                }
                //固定余额
                if (BigDecimal.ZERO.compareTo((BigDecimal)strategy.get("solidbal")) >= 0
                        && FcaDownWayEnum.ISPOLISH.getValue().equals(strategy.get("downway"))) {
                    // The ISPOLISH way also requires a fixed balance solidbal above zero, so it
                    // must pass both this rule and the minimum-amount rule.
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESOLIDBALANCE());
                    messages.append(fcaException.getMessage()).append('\n');
                }
            }

            if (messages.length() != 0) {
                // The joined text, ending with a newline, is wrapped in an ALLEXCEPTION error code
                // and attached to this record alone, so other strategies in the batch are judged
                // separately.
                ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", messages.toString());
                this.addErrorMessage(dataEntity, allException.getMessage());
            }
        }

    }
}
