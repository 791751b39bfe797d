// Stand-in for the TMC base library's kd.tmc.fbp.service.ebservice.bean.TransInfo: a bill to be paid through the bank-enterprise link.
package kd.tmc.fbp.service.ebservice.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class TransInfo {

    private Long monAcctOrgId;
    private String monAcctOrgName;
    private Long monAcctId;
    private long monAcctCurrencyId;
    private String monAcctName;
    private String monAcctBankName;
    private String monAcctBankNum;
    private long monAcctCountry;
    private String monAcctProvince;
    private String monAcctCity;
    private String billNo;
    private Long billId;
    private String billType;
    private long bankId;
    private long payBillCreatorId;
    private Long payBillAuditorId;
    private BigDecimal exchangeRate;
    private Date expectDealTime;
    private boolean personalPay;
    private BigDecimal totalTransAmt;
    private BigDecimal totalLocalAmt;
    private List<TransDetail> transDetails;

    public Long getMonAcctOrgId() {
        return monAcctOrgId;
    }

    public void setMonAcctOrgId(Long monAcctOrgId) {
        this.monAcctOrgId = monAcctOrgId;
    }

    public String getMonAcctOrgName() {
        return monAcctOrgName;
    }

    public void setMonAcctOrgName(String monAcctOrgName) {
        this.monAcctOrgName = monAcctOrgName;
    }

    public Long getMonAcctId() {
        return monAcctId;
    }

    public void setMonAcctId(Long monAcctId) {
        this.monAcctId = monAcctId;
    }

    public long getMonAcctCurrencyId() {
        return monAcctCurrencyId;
    }

    public void setMonAcctCurrencyId(long monAcctCurrencyId) {
        this.monAcctCurrencyId = monAcctCurrencyId;
    }

    public String getMonAcctName() {
        return monAcctName;
    }

    public void setMonAcctName(String monAcctName) {
        this.monAcctName = monAcctName;
    }

    public String getMonAcctBankName() {
        return monAcctBankName;
    }

    public void setMonAcctBankName(String monAcctBankName) {
        this.monAcctBankName = monAcctBankName;
    }

    public String getMonAcctBankNum() {
        return monAcctBankNum;
    }

    public void setMonAcctBankNum(String monAcctBankNum) {
        this.monAcctBankNum = monAcctBankNum;
    }

    public long getMonAcctCountry() {
        return monAcctCountry;
    }

    public void setMonAcctCountry(long monAcctCountry) {
        this.monAcctCountry = monAcctCountry;
    }

    public String getMonAcctProvince() {
        return monAcctProvince;
    }

    public void setMonAcctProvince(String monAcctProvince) {
        this.monAcctProvince = monAcctProvince;
    }

    public String getMonAcctCity() {
        return monAcctCity;
    }

    public void setMonAcctCity(String monAcctCity) {
        this.monAcctCity = monAcctCity;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public long getBankId() {
        return bankId;
    }

    public void setBankId(long bankId) {
        this.bankId = bankId;
    }

    public long getPayBillCreatorId() {
        return payBillCreatorId;
    }

    public void setPayBillCreatorId(long payBillCreatorId) {
        this.payBillCreatorId = payBillCreatorId;
    }

    public Long getPayBillAuditorId() {
        return payBillAuditorId;
    }

    public void setPayBillAuditorId(Long payBillAuditorId) {
        this.payBillAuditorId = payBillAuditorId;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getExpectDealTime() {
        return expectDealTime;
    }

    public void setExpectDealTime(Date expectDealTime) {
        this.expectDealTime = expectDealTime;
    }

    public boolean isPersonalPay() {
        return personalPay;
    }

    public void setPersonalPay(boolean personalPay) {
        this.personalPay = personalPay;
    }

    public BigDecimal getTotalTransAmt() {
        return totalTransAmt;
    }

    public void setTotalTransAmt(BigDecimal totalTransAmt) {
        this.totalTransAmt = totalTransAmt;
    }

    public BigDecimal getTotalLocalAmt() {
        return totalLocalAmt;
    }

    public void setTotalLocalAmt(BigDecimal totalLocalAmt) {
        this.totalLocalAmt = totalLocalAmt;
    }

    public List<TransDetail> getTransDetails() {
        return transDetails;
    }

    public void setTransDetails(List<TransDetail> transDetails) {
        this.transDetails = transDetails;
    }
}
