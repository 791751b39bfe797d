// Stand-in for the platform's kd.bos.entity.botp.ConvertRuleElement: a conversion rule; here only its run condition.
package kd.bos.entity.botp;

public class ConvertRuleElement {

    private CRCondition runCondition;

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }
}
