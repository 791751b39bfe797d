/*
 * Save-time check that runs only when a bill is already in submit status; it lists every entry
 * whose transfer amount is null or zero and reports them all in one formatted error.
 */
package kd.tmc.fca.business.validate.applytransbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.common.resource.FcaBizResource;

/**
 * @Description: 暂存校验
 */
public class ApplyTransBillSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("transamt");
        selector.add("billstatus");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        FcaBizResource fcaBizResource = new FcaBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject applyTransBill = data.getDataEntity();
            DynamicObjectCollection entrys = applyTransBill.getDynamicObjectCollection("entrys");
            String billStatus = applyTransBill.getString("billstatus");
            List<String> errorIndexs = new ArrayList<>();
            // Bills in any other status skip the loop, so errorIndexs stays empty and no error is
            // added.
            if(BillStatusEnum.SUBMIT.getValue().equals(billStatus)){
                for(int i=0,len=entrys.size();i<len;i++){
                    DynamicObject entry = entrys.get(i);
                    BigDecimal transAmt = entry.getBigDecimal("transamt");
                    // compareTo is used rather than equals so that zero at any scale, such as
                    // 0.00, counts as zero; negative amounts pass this check.
                    if (null == transAmt || transAmt.compareTo(Constants.ZERO) == 0) {
                        // Positions are 1-based for display: with three entries where the second
                        // and third are zero, the list becomes "2","3".
                        errorIndexs.add(String.valueOf((i + 1)));
                    }
                }
            }

            if(errorIndexs.size()>0){
                // The indexes are joined with commas, giving "2,3" in the example above, and put
                // into the resource template.
                String errorMsg =String.format(fcaBizResource.getTipTransamtlot(),StringUtils.join(errorIndexs.toArray(new String[errorIndexs.size()]), ","));
                this.addErrorMessage(data, errorMsg);
            }
        }
    }
}
