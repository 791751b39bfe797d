// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.bean.TransDetail: one line of a bill paid through the bank-enterprise link.
package kd.tmc.fbp.service.ebservice.bean;

import java.math.BigDecimal;

public class TransDetail {

    private long entryId;
    private long subAcctId;
    private String subAcctName;
    private String subAcctOrgName;
    private String subAcctBankName;
    private String subAcctBankNum;
    private long subAcctCountryId;
    private String subAcctProvince;
    private String subAcctCity;
    private String remark;
    private String usage;
    private String comment;
    private BigDecimal amount;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public long getSubAcctId() {
        return subAcctId;
    }

    public void setSubAcctId(long subAcctId) {
        this.subAcctId = subAcctId;
    }

    public String getSubAcctName() {
        return subAcctName;
    }

    public void setSubAcctName(String subAcctName) {
        this.subAcctName = subAcctName;
    }

    public String getSubAcctOrgName() {
        return subAcctOrgName;
    }

    public void setSubAcctOrgName(String subAcctOrgName) {
        this.subAcctOrgName = subAcctOrgName;
    }

    public String getSubAcctBankName() {
        return subAcctBankName;
    }

    public void setSubAcctBankName(String subAcctBankName) {
        this.subAcctBankName = subAcctBankName;
    }

    public String getSubAcctBankNum() {
        return subAcctBankNum;
    }

    public void setSubAcctBankNum(String subAcctBankNum) {
        this.subAcctBankNum = subAcctBankNum;
    }

    public long getSubAcctCountryId() {
        return subAcctCountryId;
    }

    public void setSubAcctCountryId(long subAcctCountryId) {
        this.subAcctCountryId = subAcctCountryId;
    }

    public String getSubAcctProvince() {
        return subAcctProvince;
    }

    public void setSubAcctProvince(String subAcctProvince) {
        this.subAcctProvince = subAcctProvince;
    }

    public String getSubAcctCity() {
        return subAcctCity;
    }

    public void setSubAcctCity(String subAcctCity) {
        this.subAcctCity = subAcctCity;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
