/*
 * Lets a transfer bill sync bank status only when at least one entry is still open on the "bei"
 * channel. A bill is rejected unless some entry has pay channel "bei" (case ignored) and a pay
 * status of beiproc, payproc, noconfirm or payfail. A null bill, or one with no entries, is
 * rejected too.
 */
package kd.tmc.fca.business.validate.transbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SyncBankBillStatusValidator extends AbstractValidator {
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            	
           
        	// Starts as true, meaning reject; the first matching entry flips it and stops the
        	// scan. E.g. entries bei/paysuccess and BEI/payfail: the second matches, so no error
        	// is added.
        	boolean isCheck = true;
             DynamicObject info = dataEntity.getDataEntity();
             if (info != null) {
            	 DynamicObjectCollection entries = info.getDynamicObjectCollection("entrys");
                 if (entries != null && entries.size() > 0) {
                     Iterator<DynamicObject> iterator = entries.iterator();
                    
                     while (iterator.hasNext()) {
                    	 DynamicObject item= iterator.next();
                    	 
                    	 String  payStatus=item.getString("paystatus");
                    	 String payChanel=item.getString("paychanel");
                    	 if("bei".equalsIgnoreCase(payChanel)
                    			 &&  new ArrayList<>( Arrays.asList("beiproc","payproc","noconfirm","payfail")).contains(payStatus)
                    			 ) {
                    		 isCheck = false;
                            	break;
                    	 }
                         
                     }
                 }
            }
               
                     if (isCheck) {
                       
                    	 addErrorMessage(dataEntity, ResManager.loadKDString("只有划拨明细【支付渠道 = 银企互联】且【付款状态 = 银企处理中、银行处理中、交易未确认、交易失败】的单据才能同步银行单据状态","SyncBankBillStatusValidator_1", "tmc-fca-business"));
                    	 
                     }
        	
        }
    }
}
