/*
 * Carries the pay result of one transfer-bill entry and travels in maps keyed by the entry id as a
 * string. transfor builds these from bank-enterprise replies, and TransBillPayStatusChangeHelper
 * builds bounce-back ones and sends them as JSON to the sync operation. The three constructors
 * cover an empty result, a plain pay result and a discard. Fields that are not set stay null,
 * except isDiscard, which starts as false, and bitBack, which is false by default.
 */
package kd.tmc.fca.common.property;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fca.common.enums.FcaTransPayStatusEnum;

/**
 * 划拨单明细的支付结果，按明细ID传递
 */
public class DetailStatus {

    private String payStatus;
    private Long payUserId;
    /**
     * Boxed and initialised to false, so a status built by the pay-result constructor reads as not
     * discarded; the discard constructor overwrites it with whatever is passed, null included.
     */
    private Boolean isDiscard = Boolean.FALSE;
    private String discardReason;
    private DynamicObject discardUser;
    private Date discardTime;
    private String payReturninfo;
    private String bankcheckflag;
    private Date payDate;
    /**
     * Public, unlike the other fields; transfor writes it directly, and the getter and setter
     * reach the same value.
     */
    public Date submitPayTime;
    private String detailStatus;
    /**
     * A primitive, so it is false unless set; the bounce-back helper sets it to true together with
     * pay status fail and detail status back.
     */
    private boolean bitBack;
    private String bitbackopinion;

    public DetailStatus() {
    }

    public DetailStatus(String payStatus, Long payUserId) {
        this.payStatus = payStatus;
        this.payUserId = payUserId;
    }

    public DetailStatus(Boolean isDiscard, String discardReason, DynamicObject discardUser, Date discardTime, String payReturninfo) {
        this.isDiscard = isDiscard;
        this.discardReason = discardReason;
        this.discardUser = discardUser;
        this.discardTime = discardTime;
        this.payReturninfo = payReturninfo;
    }

    /**
     * 银企返回的明细结果（明细ID -> bankPayState、bankMsg）转为支付结果
     */
    public static Map<String, DetailStatus> transfor(Map<String, Map<String, String>> payDetail) {
        // Sized to the input; an empty input gives an empty map.
        Map<String, DetailStatus> detailStatusMap = new HashMap<>(payDetail.size());
        // Taken once per call, so every status built in one call shares the same submit time.
        Date submitTime = new Date();
        for (Map.Entry<String, Map<String, String>> entry : payDetail.entrySet()) {
            // FcaTransPayStatusEnum.beiBankStatusTransfor maps the bank's state code; a reply
            // without bankPayState passes null to it, and no pay user is set.
            DetailStatus status = new DetailStatus(FcaTransPayStatusEnum.beiBankStatusTransfor(entry.getValue().get("bankPayState")), null);
            status.setPayReturninfo(entry.getValue().get("bankMsg"));
            status.submitPayTime = submitTime;
            detailStatusMap.put(entry.getKey(), status);
        }
        return detailStatusMap;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public Long getPayUserId() {
        return payUserId;
    }

    public void setPayUserId(Long payUserId) {
        this.payUserId = payUserId;
    }

    public Boolean getIsDiscard() {
        return isDiscard;
    }

    public void setIsDiscard(Boolean isDiscard) {
        this.isDiscard = isDiscard;
    }

    public String getDiscardReason() {
        return discardReason;
    }

    public void setDiscardReason(String discardReason) {
        this.discardReason = discardReason;
    }

    public DynamicObject getDiscardUser() {
        return discardUser;
    }

    public void setDiscardUser(DynamicObject discardUser) {
        this.discardUser = discardUser;
    }

    public Date getDiscardTime() {
        return discardTime;
    }

    public void setDiscardTime(Date discardTime) {
        this.discardTime = discardTime;
    }

    public String getPayReturninfo() {
        return payReturninfo;
    }

    public void setPayReturninfo(String payReturninfo) {
        this.payReturninfo = payReturninfo;
    }

    public String getBankcheckflag() {
        return bankcheckflag;
    }

    public void setBankcheckflag(String bankcheckflag) {
        this.bankcheckflag = bankcheckflag;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public Date getSubmitPayTime() {
        return submitPayTime;
    }

    public void setSubmitPayTime(Date submitPayTime) {
        this.submitPayTime = submitPayTime;
    }

    public String getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(String detailStatus) {
        this.detailStatus = detailStatus;
    }

    public boolean isBitBack() {
        return bitBack;
    }

    public void setBitBack(boolean bitBack) {
        this.bitBack = bitBack;
    }

    public String getBitbackopinion() {
        return bitbackopinion;
    }

    public void setBitbackopinion(String bitbackopinion) {
        this.bitbackopinion = bitbackopinion;
    }
}
