/*
 * Carries one master-account bank-journal posting built from one paid transfer-bill entry. The
 * source bill's entity name, bill id and entry id say where the posting came from. Company, bank
 * account and currency are copied from the bill header, and amount and business date from the
 * entry. It is a plain serializable holder, and its setters do no checks.
 */
package kd.tmc.fca.common.helper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 母账户银行日记账登账信息，来源为划拨单的一条明细
 */
public class JournalInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entity name of the source bill, such as fca_transupbill; the builder also derives direction
     * from this name.
     */
    private String sourceBillType;
    private Long sourceBillId;
    private Long sourceBillEntryId;
    private Long company;
    private Long accountBank;
    private Long currency;
    /** rec 收入，pay 支出 */
    private String direction;
    /**
     * The entry's transamt as stored, with its sign unchanged by the builder, so only direction
     * tells a receipt from a payment.
     */
    private BigDecimal amount;
    /**
     * The entry's pay date, not the date the posting is built.
     */
    private Date bizDate;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getCompany() {
        return company;
    }

    public void setCompany(Long company) {
        this.company = company;
    }

    public Long getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(Long accountBank) {
        this.accountBank = accountBank;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
