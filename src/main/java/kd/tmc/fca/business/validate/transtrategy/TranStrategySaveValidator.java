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
            DynamicObject entities = dataEntity.getDataEntity();
            StringBuilder s = new StringBuilder();
            QFilter qFilter = new QFilter("number", "=", dataEntity.getBillNo());
            if(dataEntity.getBillPkId() != null) {
                qFilter.and("id", "<>", dataEntity.getBillPkId());
            }

            boolean isExists = QueryServiceHelper.exists("fca_transtrategy", new QFilter[] {qFilter});
            if (isExists) {
                FcaException fcaException = new FcaException(new TransErrorCode().EXISTNUMBER());
                s.append(fcaException.getMessage()).append('\n');
            }
            if (!entities.getBoolean("istransup") && !entities.getBoolean("istransdown")) {
                FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPANDDOWN());
                s.append(fcaException.getMessage()).append('\n');
            }
            if (entities.getBoolean("istransup")) {
                //可转入的最小金额
                if ((BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transupint"))) < 0) &&
                        entities.getBoolean("istransup") &&
                        !FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.getString("upway")) &&
                        entities.getBigDecimal("minupamt").compareTo(
                                String2DecUtil.string2Dec(entities.getString("transupint"))) < 0) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTUPCOMPARE());
                    s.append(fcaException.getMessage()).append('\n');
                }
                if (EmptyUtil.isEmpty(entities.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPWAY());
                    s.append(fcaException.getMessage()).append('\n');
                }
                //转入授权额度
                if ((BigDecimal.ZERO.compareTo((BigDecimal)entities.get("upquotaamt")) >= 0) && FcaUpWayEnum.ISUPQUOTA.getValue().equals(entities.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEUPQUOTAAMT());
                    s.append(fcaException.getMessage()).append('\n');
                }
                //转入比例
                if ((BigDecimal.ZERO.compareTo((BigDecimal)entities.get("transupscale")) == 0)
                                && FcaUpWayEnum.ISSCALE.getValue().equals(entities.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITETRANSUPSCALE());
                    s.append(fcaException.getMessage()).append('\n');
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal)entities.get("safetyamt")) >= 0
                        && FcaUpWayEnum.ISSAFETY.getValue().equals(entities.get("upway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESAFETYAMT());
                    s.append(fcaException.getMessage()).append('\n');
                }
            }
            if (entities.getBoolean("istransdown")) {
                //可转出的最小金额
                if (BigDecimal.ZERO.compareTo(String2DecUtil.string2Dec(entities.getString("transdownint"))) < 0 &&
                        entities.getBoolean("istransdown") &&
                        FcaDownWayEnum.ISPOLISH.getValue().equals(entities.getString("downway")) &&
                        entities.getBigDecimal("mindownamt").compareTo(
                        String2DecUtil.string2Dec(entities.getString("transdownint"))) < 0
                ) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTDOWNCOMPARE());
                    s.append(fcaException.getMessage()).append('\n');
                }
                //转出方式
                if (entities.getBoolean("istransdown") && StringUtils.isBlank(entities.get("downway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNWAY());
                    s.append(fcaException.getMessage()).append('\n');
                }
                //转出授权额度
                if (BigDecimal.ZERO.compareTo((BigDecimal)entities.get("downquotaamt")) >= 0 &&
                        FcaDownWayEnum.ISDOWNQUOTA.getValue().equals(entities.get("downway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITEDOWNQUOTAAMT());
                    s.append(fcaException.getMessage()).append('\n');
                }
                //固定余额
                if (BigDecimal.ZERO.compareTo((BigDecimal)entities.get("solidbal")) >= 0
                        && FcaDownWayEnum.ISPOLISH.getValue().equals(entities.get("downway"))) {
                    FcaException fcaException = new FcaException(new TransErrorCode().MUSTWRITESOLIDBALANCE());
                    s.append(fcaException.getMessage()).append('\n');
                }
            }

            if (s.length() != 0) {
                ErrorCode allException = ErrorCodeUtils.create("ALLEXCEPTION", s.toString());
                this.addErrorMessage(dataEntity, allException.getMessage());
            }
        }

    }
}
