/*
 * Holds the outcome of matching one bill: the bill id, the ids of the rule and rule entry that
 * matched, and a map of extra values such as the account group under the key e_acctgroup.
 */
package kd.tmc.fca.business.service.match.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MatchResultBean implements Serializable {

    private Object id;

    private Object ruleId;

    private Object entryRuleId;

    /**
     * The map is created once and never replaced; callers add to it through getData(), and
     * MatchRuleServiceImpl reads an empty map as no account group found yet.
     */
    private final Map<String, Object> data = new HashMap<>(16);

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public void setEntryRuleId(Object entryRuleId) {
        this.entryRuleId = entryRuleId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public MatchResultBean(Object id) {
        this.id = id;
    }

    public MatchResultBean() {
    }

    @Override
    public String toString() {
        return "MatchResultBean{" +
                "id=" + id +
                ", ruleId=" + ruleId +
                ", entryRuleId=" + entryRuleId +
                ", data=" + data +
                '}';
    }
}
