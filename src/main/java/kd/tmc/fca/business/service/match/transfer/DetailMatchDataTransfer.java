/*
 * Splits fca_applytransdownbill bills into match beans according to the rule that governs each
 * bill's company. Org-specific rules found for the bills' companies come first, and the common
 * rule covers the remaining companies. The filter formulas and referenced fields of all those
 * rules are collected into the inherited state. The bills are then re-queried with that field list
 * and grouped by company.id. One bean is emitted per org rule, plus one common-rule bean per
 * company that no org rule listed.
 */
package kd.tmc.fca.business.service.match.transfer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fca.business.service.match.bean.MatchBean;

public class DetailMatchDataTransfer extends AbstractMatchDataTransfer {

    public DetailMatchDataTransfer(List<DynamicObject> bills) {
        // Passes no rule; the overridden buildMatchBean looks rules up itself instead of using one
        // given rule.
        super("fca_applytransdownbill", null, bills);
    }

    public DetailMatchDataTransfer(Object[] billIds) {
        super("fca_applytransdownbill", null, null);
        // Only id and company.id are loaded here; buildMatchBean re-queries with the full field
        // list later.
        DynamicObjectCollection detailList = QueryServiceHelper.query(this.getNumber(), "id, company.id",
                new QFilter[]{new QFilter("id", "in", billIds)});
        setBillList(detailList);
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        List<MatchBean> matchBeanList = new ArrayList<>(10);
        List<DynamicObject> bills = getBillList();
        // An empty bill list returns an empty bean list before any rule query runs.
        if (bills.isEmpty()) {
            return matchBeanList;
        }
        fields.add("company.id");
        fields.add("currency.id");
        fields.add("entrys.subacct.id");
        fields.add(srcMainType.getPrimaryKey().getName());

        DynamicObject commonRule = getCommonRule();
        // Duplicate company ids collapse in the set, so each company is queried once.
        Set<Object> companyIds = bills.stream().map(b -> b.get("company.id")).collect(Collectors.toSet());
        Object[] billIds = bills.stream().map(b -> b.get("id")).toArray();
        DynamicObject[] matchingRules = getMatchingRule(companyIds, false);

        // With no rule at all, every bill goes into one bean that has no rule set, queried with
        // only the default fields.
        if (commonRule == null && matchingRules.length == 0) {
            MatchBean matchBean = new MatchBean();
            String selectString = StringUtils.join(fields.toArray(new Object[0]), ",");
            bills = QueryServiceHelper.query(this.number, selectString, new QFilter[]{new QFilter("id", "in", billIds)});
            matchBean.setBillList(bills);
            matchBeanList.add(matchBean);
            return matchBeanList;
        }

        // Sized for the org rules plus the common rule.
        List<DynamicObject> matchingRuleList = new ArrayList<>(matchingRules.length + 1);

        if (matchingRules.length != 0) {
            matchingRuleList.addAll(Arrays.asList(matchingRules));
        }
        if (commonRule != null) {
            matchingRuleList.add(commonRule);
        }

        // The common rule's entries are processed here too, so filterStringMap and fields hold the
        // union across every rule.
        for (DynamicObject matchingRule : matchingRuleList) {
            DynamicObjectCollection entryEntity = matchingRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                String filterStr;
                if (entry.containsProperty("e_datafilter_TAG") &&
                        StringUtils.isNotBlank(entry.getString("e_datafilter_TAG"))) {
                    filterStr  = entry.getString("e_datafilter_TAG");
                } else {
                    filterStr = entry.getString("e_datafilter");
                }
                if (StringUtils.isNotBlank(filterStr)) {
                    CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    String baseFilterStr = condition.buildFullFormula(srcMainType);
                    filterStringMap.put(entry.getPkValue(), baseFilterStr);
                    super.addSourceFields(condition, fields);
                }

            }
        }
        String selectString = StringUtils.join(fields.toArray(new Object[0]), ",");
        // Replaces the lightweight bills with rows carrying every selected path.
        bills = QueryServiceHelper.query(this.number, selectString, new QFilter[]{new QFilter("id", "in", billIds)});
        // Groups by company. For example, bills A and B of company 1 and C of company 2 give
        // {1:[A,B], 2:[C]}.
        Map<Object, List<DynamicObject>> billMap = bills
                .stream()
                .collect(Collectors.groupingBy(b -> b.get("company.id")));

        // Companies already served by an org rule, so the common-rule pass below skips them.
        List<Object> haveRuleCompanyId = new ArrayList<>(10); // 有规则的core_companyid
        for (DynamicObject matchingRule : matchingRules) {
            List<DynamicObject> billList = new ArrayList<>(10);
            DynamicObjectCollection orgList = matchingRule.getDynamicObjectCollection("org_entry");
            for (DynamicObject org : orgList) {
                // Uses the u_org primary key for the lookup, so it must equal the bill's
                // company.id value for the group to be found.
                if (billMap.containsKey(org.getDynamicObject("u_org").getPkValue())) {
                    haveRuleCompanyId.add(org.getDynamicObject("u_org").getPkValue());
                    billList.addAll(billMap.get(org.getDynamicObject("u_org").getPkValue()));
                }
            }
            // Each org rule gets its own bean; a company listed by two org rules has its bills in
            // both beans.
            MatchBean matchBean = new MatchBean();
            matchBean.setBillList(billList);
            matchBean.setMainOrgRule(matchingRule);
            matchBeanList.add(matchBean);
        }

        // Each remaining company gets its own bean; commonRule is null here when only org rules
        // were found.
        for (Map.Entry<Object, List<DynamicObject>> entry : billMap.entrySet()) {
            if (!haveRuleCompanyId.contains(entry.getKey())) {
                MatchBean matchBean = new MatchBean();
                matchBean.setCommonRule(commonRule);
                matchBean.setBillList(entry.getValue());
                matchBeanList.add(matchBean);
            }
        }

        return matchBeanList;
    }
}
