// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.bean.SyncStatusInfo: the bank's result for one bill, as the bank interface reports it.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.List;

public class SyncStatusInfo {

    private Long payBillId;
    private String entityType;
    private List<SyncStatusDetail> detailList;

    public Long getPayBillId() {
        return payBillId;
    }

    public void setPayBillId(Long payBillId) {
        this.payBillId = payBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<SyncStatusDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<SyncStatusDetail> detailList) {
        this.detailList = detailList;
    }
}
