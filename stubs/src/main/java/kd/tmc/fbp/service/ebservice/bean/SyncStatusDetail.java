// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.bean.SyncStatusDetail: the bank's result for one line.
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

public class SyncStatusDetail {

    private Long payBillEntryId;
    private String bankEntryPayStatus;
    private String bankMsg;
    private String bankDetailSeqId;
    private Date payDate;

    public Long getPayBillEntryId() {
        return payBillEntryId;
    }

    public void setPayBillEntryId(Long payBillEntryId) {
        this.payBillEntryId = payBillEntryId;
    }

    public String getBankEntryPayStatus() {
        return bankEntryPayStatus;
    }

    public void setBankEntryPayStatus(String bankEntryPayStatus) {
        this.bankEntryPayStatus = bankEntryPayStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public String getBankDetailSeqId() {
        return bankDetailSeqId;
    }

    public void setBankDetailSeqId(String bankDetailSeqId) {
        this.bankDetailSeqId = bankDetailSeqId;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }
}
