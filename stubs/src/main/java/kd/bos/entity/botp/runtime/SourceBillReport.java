// Stand-in for the platform's kd.bos.entity.botp.runtime.SourceBillReport: how one source bill fared in a push.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final String ruleName;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String ruleName, String billNo, String failMessage) {
        this.ruleName = ruleName;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getRuleName() {
        return ruleName;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
