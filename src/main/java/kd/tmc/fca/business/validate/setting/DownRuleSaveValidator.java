/*
 * Validates a down rule before it is saved. The rule's detail entries must not be empty, and no
 * other enabled rule may cover the same organizations. A rule with no organization entries applies
 * to all organizations, so it clashes with any other enabled rule that also has none. Otherwise,
 * other enabled rules sharing any listed organization are queried, and each matching row yields a
 * message naming the organization and that rule's number.
 */
package kd.tmc.fca.business.validate.setting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * <p>下拨规则保存校验器
 *
 */
public class DownRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the organization-entry and detail-entry fields to the parent's selector list so
        // that both are loaded on the entities checked below.
        List<String> selectorList = super.getSelector();
        selectorList.add("org_entry.u_org");
        selectorList.add("entryentity");
        return selectorList;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries.isEmpty()) {
                this.addErrorMessage(data, ResManager.loadKDString("下拨规则明细不能为空。", "DownRuleSaveValidator_0", "tmc-fca-business"));
                // A rule already rejected for empty details skips the organization check, so it
                // gets only this one message.
                continue;
            }
            // The rule being saved is excluded by primary key, so re-saving an existing rule does
            // not clash with itself.
            QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and(new QFilter("id", "!=", bill.getPkValue()));
            DynamicObjectCollection useOrg = bill.getDynamicObjectCollection("org_entry");
            if (useOrg.isEmpty()) {
                // An empty organization entry means the rule covers all organizations, so the
                // clash search looks for enabled rules whose organization column is null.
                filter.and(QFilter.isNull("org_entry.u_org"));
                boolean isExists = QueryServiceHelper.exists("fca_downrule", filter.toArray());
                if (isExists) {
                    this.addErrorMessage(data, ResManager.loadKDString("已经存在【适用全组织】的下拨规则。", "DownRuleSaveValidator_1", "tmc-fca-business"));
                }
            } else {
                // Collects the primary keys of the organizations listed in the rule's organization
                // entries.
                Object[] orgIds = useOrg.stream()
                        .map(d -> d.getDynamicObject("u_org").getPkValue()).toArray();
                filter.and("org_entry.u_org", "in", orgIds);
                // One row is returned for each matching organization entry. For example, another
                // rule sharing organizations A and B produces two messages for this rule.
                DynamicObjectCollection orgList = QueryServiceHelper.query("fca_downrule", "number, org_entry.u_org.name", filter.toArray());
                for (DynamicObject org : orgList) {
                    this.addErrorMessage(data,
                            String.format(ResManager.loadKDString("资金组织【%1$s】已存在编码为【%2$s】的下拨规则。", "DownRuleSaveValidator_2", "tmc-fca-business"),
                                    org.getString("org_entry.u_org.name"), org.getString("number")));
                }
            }
        }
    }


}
