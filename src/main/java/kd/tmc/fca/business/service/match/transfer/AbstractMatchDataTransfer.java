/*
 * Builds the match input for one down-push rule. For each entry row of the rule, it turns the
 * stored filter condition into a formula string and collects the source field paths that the
 * condition reads. It then wraps the bills in a single match bean, marked as a common rule or a
 * main-org rule. The constructor resolves the source entity metadata and seeds the convert context
 * that addSourceFields compiles against. The shared fields set must be filled before getBillList
 * converts bills, which is why buildMatchBean calls it last. getMatchingRule loads enabled,
 * audited fca_downrule records, either scoped to given orgs or those with no org rows.
 */
package kd.tmc.fca.business.service.match.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.SingleRuleContext;
import kd.bos.service.botp.convert.compiler.CRConditionCompiler;
import kd.bos.service.botp.convert.compiler.ConvertRuleCompiler;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fca.business.service.match.IMatchDataTransfer;
import kd.tmc.fca.business.service.match.bean.MatchBean;

public abstract class AbstractMatchDataTransfer implements IMatchDataTransfer {

    private static final Log LOGGER = LogFactory.getLog(AbstractMatchDataTransfer.class);

    /**
     * Entity number of the source bills; the constructor also uses it to look up the source
     * metadata.
     */
    protected String number;

    /**
     * When this is null, buildMatchBean returns an empty list without touching fields or bills.
     */
    protected DynamicObject rule;

    /**
     * Replaced in place by getBillList once converted, so later calls return the converted list.
     */
    private List<DynamicObject> billList;

    protected BillEntityType srcMainType;

    protected ConvertContext context;

    /**
     * Accumulates select paths across all rule entries; being a set, a path referenced by several
     * filters is kept once.
     */
    protected Set<String> fields = new HashSet<>(16);

    /**
     * Keyed by the primary key of a rule entry row; the value is the full formula text built from
     * that row's condition.
     */
    protected Map<Object, String> filterStringMap = new HashMap<>(16);

    protected AbstractMatchDataTransfer(String number, DynamicObject rule, List<DynamicObject> billList) {
        this.number = number;
        this.srcMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(number);
        this.rule = rule;
        this.billList = billList;
        // The context carries the source main type, so addSourceFields can resolve field names
        // when it compiles a condition.
        ConvertContext context = new ConvertContext();
        context.setSourceMainType(this.srcMainType);
        this.context = context;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    @Override
    public Map<Object, String> getFilterStringMap() {
        return filterStringMap;
    }

    @Override
    public BillEntityType getBillEntityType() {
        return srcMainType;
    }

    @Override
    public List<MatchBean> buildMatchBean() {
        LOGGER.info("buildMatchBean begin");
        List<MatchBean> matchBeanList = new ArrayList<>(10);
        if (rule == null) {
            return matchBeanList;
        }
        // These fixed paths and the primary key name are always selected, whatever the filters
        // reference.
        fields.add("company.id");
        fields.add("currency.id");
        fields.add("entrys.subacct.id");
        fields.add(srcMainType.getPrimaryKey().getName());
        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {
            String filterStr;
            // A non-blank e_datafilter_TAG takes precedence over e_datafilter; the property check
            // covers entry rows that do not have the TAG field.
            if (entry.containsProperty("e_datafilter_TAG") &&
                    StringUtils.isNotBlank(entry.getString("e_datafilter_TAG"))) {
                filterStr  = entry.getString("e_datafilter_TAG");
            } else {
                filterStr = entry.getString("e_datafilter");
            }
            // Entries with a blank filter get no map key and add no fields.
            if (StringUtils.isNotBlank(filterStr)) {
                CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                String baseFilterStr = condition.buildFullFormula(srcMainType);
                filterStringMap.put(entry.getPkValue(), baseFilterStr);
                addSourceFields(condition, fields);
            }

        }
        // Called after the loop so that conversion sees every field collected from the filters.
        billList = getBillList();
        MatchBean matchBean = new MatchBean();
        matchBean.setBillList(billList);
        // A rule with no org_entry rows is treated as the common rule, otherwise as a main-org
        // rule.
        if (rule.getDynamicObjectCollection("org_entry").isEmpty()) {
            matchBean.setCommonRule(rule);
        } else {
            matchBean.setMainOrgRule(rule);
        }
        matchBeanList.add(matchBean);
        return matchBeanList;
    }

    /**
     * Null or empty lists come back unchanged. The choice to convert rests on the first element's
     * entity type name alone: "PlainObject" lists are returned as they are, and anything else is
     * converted bill by bill using a snapshot of fields, then stored back.
     */
    protected List<DynamicObject> getBillList() {
        /* 不是自定义的PlainObject类型数据就需要转换 */
        if (billList != null && !billList.isEmpty()) {
            if (!"PlainObject".equals(billList.get(0).getDataEntityType().getName())) {
                List<DynamicObject> plainObjectList = new ArrayList<>(billList.size());
                ConditionFactory conditionFactory = new ConditionFactory();
                for (DynamicObject bill : billList) {
                    // Each bill gets its own copy of the field set as a list.
                    plainObjectList.add(conditionFactory.convertToPlainObject(bill, new ArrayList<>(fields)));
                }
                billList = plainObjectList;
                return plainObjectList;
            } else {
                return billList;
            }
        }
        return billList;
    }

    protected void setBillList(List<DynamicObject> billList) {
        this.billList = billList;
    }

    /**
     * Returns the first rule that has no org rows, or null when there is none.
     */
    protected DynamicObject getCommonRule() {
        DynamicObject[] commonRule = getMatchingRule(null, true);
        return commonRule.length > 0 ? commonRule[0] : null;
    }

    /**
     * With commonRule false, the filter keeps rules whose org_entry.u_org is in companyIds; with
     * true, it keeps rules with no org. Both cases also require the enable and audit status
     * values.
     */
    protected DynamicObject[] getMatchingRule(Set<Object> companyIds,boolean commonRule) {
        QFilter ruleCommonFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        if (!commonRule) {
            ruleCommonFilter.and(new QFilter("org_entry.u_org", "in", companyIds));
        } else {
            ruleCommonFilter.and(QFilter.isNull("org_entry.u_org"));
        }
        DynamicObjectCollection matchRule = QueryServiceHelper.query("fca_downrule", "id",
                new QFilter[] {ruleCommonFilter});
        // The ids are made distinct before loading. For example, a rule whose two org rows both
        // match yields id rows 5 and 5, and only one id 5 is loaded.
        return BusinessDataServiceHelper.load(matchRule.stream().map(d ->d.getLong("id")).distinct().toArray(),
                EntityMetadataCache.getDataEntityType("fca_downrule"));
    }

    /**
     * Wraps the condition as the run condition of a throwaway convert rule and compiles it in this
     * context. It then gathers the variables of both the grid filter executor and the expression
     * executor, and adds the full property name of each SourceFieldVariable; other variable kinds
     * are ignored.
     */
    protected void addSourceFields(CRCondition condition, Set<String> selectFldStrings) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setRunCondition(condition);
        SingleRuleContext ruleContext = new SingleRuleContext();
        ruleContext.setContext(context);
        ruleContext.setRule(rule);
        ConvertRuleCompiler ruleCompiler = new ConvertRuleCompiler(ruleContext);
        ruleContext.setRuleCompiler(ruleCompiler);
        CRConditionCompiler runCondCompiler = ruleCompiler.compileRunCondition();
        IGetValueMode gridFilterExecutor = ruleCompiler.getRuleCondCompiler().getGridFilterExecuter();
        IGetValueMode expressExecutor = runCondCompiler.getExpressionExecuter();
        // The variables are copied into a new list, so adding the expression variables leaves the
        // executor's own list unchanged.
        List<IVariableMode> vars = new ArrayList<>(gridFilterExecutor.getVars());
        vars.addAll(expressExecutor.getVars());
        for (IVariableMode var : vars) {
            if (var instanceof SourceFieldVariable) {
                SourceFieldVariable srcField = (SourceFieldVariable)var;
                String selectFldString = srcField.getFullPropName();
                selectFldStrings.add(selectFldString);
            }
        }
    }

}
