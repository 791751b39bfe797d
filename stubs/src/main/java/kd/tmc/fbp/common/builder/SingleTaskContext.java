// Stand-in for the TMC base library's kd.tmc.fbp.common.builder.SingleTaskContext.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.BillEntityType;

public class SingleTaskContext implements ISingleTaskContext {

    private BillEntityType srcEntityType;

    @Override
    public void setSrcEntityType(BillEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
