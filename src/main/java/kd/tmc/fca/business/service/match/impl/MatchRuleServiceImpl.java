/*
 * Matches bills against configured rules and picks an account group for each. match() asks the
 * IMatchDataTransfer for MatchBean groups, then hands each group's bill list to
 * SplitThreadOperationExecutor, whose callback builds one MatchResultBean per bill it receives.
 * For each bill, the entries of the main-organization rule, or else the common rule, are tested in
 * order with formula filters supplied by the transfer. The first passing entry sets the rule ids
 * and, if present, its account group. When no account group came from a rule, an enabled
 * fca_acctgroup record is looked up by the bill's currency and sub-account.
 */
package kd.tmc.fca.business.service.match.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fca.business.service.match.IMatchDataTransfer;
import kd.tmc.fca.business.service.match.IMatchRuleService;
import kd.tmc.fca.business.service.match.bean.MatchBean;
import kd.tmc.fca.business.service.match.bean.MatchResultBean;
import kd.tmc.fca.common.concurrent.SplitThreadOperationExecutor;

public class MatchRuleServiceImpl implements IMatchRuleService {
    private static final Log LOGGER = LogFactory.getLog(MatchRuleServiceImpl.class);

    /**
     * Supplies the bean groups, the filter string for each rule entry id and the entity type used
     * to evaluate filters; every batch callback reads it.
     */
    private final IMatchDataTransfer transfer;

    public MatchRuleServiceImpl(IMatchDataTransfer transfer) {
        this.transfer = transfer;
    }

    @Override
    public List<MatchResultBean> match() {
        LOGGER.info("match begin");
        List<MatchBean> matchBeanList = transfer.buildMatchBean();
        return matchProcess(matchBeanList);
    }

    /**
     * 匹配处理
     *
     * @return 匹配结果
     */
    private List<MatchResultBean> matchProcess(List<MatchBean> matchBeanList) {
        LOGGER.info("matchProcess begin matchBeanList:{}", matchBeanList);
        List<MatchResultBean> matchResultList = new ArrayList<>();
        // A null group list yields an empty result rather than an exception.
        if (matchBeanList == null) {
            return matchResultList;
        }
        SplitThreadOperationExecutor<DynamicObject, MatchResultBean> splitThreadOperationExecutor = new SplitThreadOperationExecutor<>();
        for (MatchBean bean : matchBeanList) {
            // The callback fills only its own local list and returns it; results are appended to
            // matchResultList after doBatchOperation returns, so the callback never touches the
            // shared list.
            List<MatchResultBean> list = splitThreadOperationExecutor.doBatchOperation(bean.getBillList(), 100, billList -> {
                LOGGER.info("splitThreadOperationExecutor doBatchOperation begin");
                List<MatchResultBean> resultList = new ArrayList<>();
                billList.forEach(bill -> {
                    // Every bill gets a result, even with no rule match; such a result then holds
                    // only the id and possibly a looked-up account group.
                    MatchResultBean matchResultBean = new MatchResultBean(bill.getLong("id"));
                    // 主体对应规则优先判断
                    if (bean.getMainOrgRule() != null) {
                        DynamicObject matchRule = getMatchRule(bill, bean.getMainOrgRule());
                        if (matchRule != null) {
                            matchResultBean.setRuleId(bean.getMainOrgRule().getPkValue());
                            matchResultBean.setEntryRuleId(matchRule.getPkValue());
                            if (matchRule.getDynamicObject("e_acctgroup") != null) {
                                matchResultBean.getData().put("e_acctgroup", matchRule.getDynamicObject("e_acctgroup"));
                            }
                        }
                    } else if (bean.getCommonRule() != null) {
                        DynamicObject matchRule = getMatchRule(bill, bean.getCommonRule());
                        if (matchRule != null) {
                            matchResultBean.setRuleId(bean.getCommonRule().getPkValue());
                            matchResultBean.setEntryRuleId(matchRule.getPkValue());
                            if (matchRule.getDynamicObject("e_acctgroup") != null) {
                                matchResultBean.getData().put("e_acctgroup", matchRule.getDynamicObject("e_acctgroup"));
                            }
                        }
                    }
                    // Runs for unmatched bills and also for matched entries that had no account
                    // group, whose rule ids stay set.
                    if (matchResultBean.getData().isEmpty()) {
                        DynamicObject accountGroup = findAccountGroup(bill);
                        if (accountGroup != null) {
                            matchResultBean.getData().put("e_acctgroup", accountGroup);
                        }
                    }
                    resultList.add(matchResultBean);
                });
                return resultList;
            });
            matchResultList.addAll(list);
        }
        LOGGER.info("matchProcess end result:{}", matchResultList);
        return matchResultList;
    }

    /**
     * 规则匹配
     *
     * @param bill 单据
     * @param rule 规则
     * @return 匹配结果
     */
    private DynamicObject getMatchRule(DynamicObject bill, DynamicObject rule) {
        // A disabled rule matches nothing, so the bill gets no rule ids from it.
        if (rule == null || !rule.getBoolean("enable")) {
            return null;
        }

        DynamicObjectCollection entryEntity = rule.getDynamicObjectCollection("entryentity");
        // Entries are tried in collection order and the first passing one wins.
        for (DynamicObject entry : entryEntity) {
            // The filter string is looked up by entry primary key; a missing key gives null, which
            // isMatchRule treats as match-all.
            String filterString = transfer.getFilterStringMap().get(entry.getPkValue());
            Map<String, DynamicProperty> fldProperties = buildFilterProperties(bill);
            if (isMatchRule(filterString, bill, fldProperties)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 判断数据是否符合规则
     *
     * @param filterString 过滤条件
     * @param detailDy     数据
     */
    private boolean isMatchRule(String filterString, DynamicObject detailDy, Map<String, DynamicProperty> fldProperties) {
        boolean isMatchRule = false;

        // A blank or null filter means the entry has no condition and matches every bill.
        if (StringUtils.isNotBlank(filterString)) {
            try {
                ISingleTaskContext taskContext = new SingleTaskContext();
                taskContext.setSrcEntityType(transfer.getBillEntityType());
                FormulaGetHandle<Boolean> baseBillFilterHandle = new FormulaGetHandle<>(taskContext, filterString, Boolean.FALSE);
                // The formula is evaluated against the bill's field values through the property
                // map from buildFilterProperties.
                boolean baseBoolean = baseBillFilterHandle.GetVchFldValue(fldProperties, detailDy, null);
                if (baseBoolean) {
                    isMatchRule = true;
                }
            } catch (Exception e) {
                LOGGER.error("match error:", e);
            }
        } else {
            isMatchRule = true;
        }

        return isMatchRule;
    }

    /**
     * Maps each top-level property name of the bill's entity type to the DynamicProperty of the
     * same name in the bill's runtime type.
     */
    public Map<String, DynamicProperty> buildFilterProperties(DynamicObject bill) {
        Map<String, DynamicProperty> fldProperties = new HashMap<>(bill.getDataEntityType().getProperties().size());
        DynamicObjectType dType = bill.getDynamicObjectType();
        DataEntityPropertyCollection dataEntityProperties = bill.getDataEntityType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            fldProperties.put(dataEntityProperty.getName(), dType.getProperty(dataEntityProperty.getName()));
        }
        return fldProperties;
    }

    /**
     * 查找账户分组
     */
    private DynamicObject findAccountGroup(DynamicObject bill) {
        LOGGER.info("findAccountGroup begin bill:{}", bill.getLong("id"));

        // Both ids are read through dotted paths; a zero for either skips the query and returns
        // null.
        long currency = bill.getLong("currency.id");
        long sonAcct = bill.getLong("entrys.subacct.id");
        if (currency != 0L && sonAcct != 0L) {
            QFilter accountFilter = new QFilter("entrys.bankacct", "=", sonAcct);
            QFilter currFilter = new QFilter("currency", "=", currency);
            QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
            // Ordered so groups flagged isdefault come first.
            DynamicObject[] acctGroups = BusinessDataServiceHelper.load("fca_acctgroup",
                    "id, company, accountbank, isdefault", new QFilter[]{accountFilter, currFilter, enableFilter},
                    "isdefault desc");
            // Exactly one group is returned whatever its default flag. With several, the first
            // flagged default wins; for example, two non-default groups give null even though
            // groups exist.
            if (acctGroups.length == 1) {
                return acctGroups[0];
            } else if (acctGroups.length > 1) {
                Optional<DynamicObject> optional = Arrays.stream(acctGroups).filter(a -> a.getBoolean("isdefault")).findFirst();
                if (optional.isPresent()) {
                    return optional.get();
                }
            }
        }
        LOGGER.info("findAccountGroup end bill:{}", bill.getLong("id"));
        return null;
    }
}
