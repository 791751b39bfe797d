// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.sync.IPayBillSyncStatusService.
package kd.tmc.fbp.service.ebservice.sync;

import kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;

public interface IPayBillSyncStatusService {

    SyncStatusResult syncStatus(SyncStatusInfo info);
}
