/*
 * Groups a list of bills with the two rules they are checked against. MatchRuleServiceImpl tries
 * the main-organization rule first and uses the common rule only when the main-organization rule
 * is null.
 */
package kd.tmc.fca.business.service.match.bean;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class MatchBean {

    private List<DynamicObject> billList;

    private DynamicObject mainOrgRule;

    private DynamicObject commonRule;

    public List<DynamicObject> getBillList() {
        return billList;
    }

    public void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    public DynamicObject getMainOrgRule() {
        return mainOrgRule;
    }

    public void setMainOrgRule(DynamicObject mainOrgRule) {
        this.mainOrgRule = mainOrgRule;
    }

    public DynamicObject getCommonRule() {
        return commonRule;
    }

    public void setCommonRule(DynamicObject commonRule) {
        this.commonRule = commonRule;
    }

    @Override
    public String toString() {
        // A null bill list prints as size 0, so logging the bean does not fail on it.
        int size = billList == null ? 0 :billList.size();
        return "MatchBean{" +
                "billList.size=" + size +
                ", mainOrgRule=" + mainOrgRule +
                ", commonRule=" + commonRule +
                '}';
    }
}
