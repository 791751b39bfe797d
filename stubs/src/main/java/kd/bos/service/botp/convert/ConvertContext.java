// Stand-in for the platform's kd.bos.service.botp.convert.ConvertContext: the context of a conversion.
package kd.bos.service.botp.convert;

import kd.bos.entity.BillEntityType;

public class ConvertContext {

    private BillEntityType sourceMainType;

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
