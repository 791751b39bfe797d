// Stand-in for the TMC base library's kd.tmc.fbp.common.builder.ISingleTaskContext.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.BillEntityType;

public interface ISingleTaskContext {

    void setSrcEntityType(BillEntityType srcEntityType);
}
