// Stand-in platform internals: runs an operation of a form as the platform does when a user clicks its button, with the
// binding's variables beside the caller's: the bound validators, the must-input fields, the standard types' status rule, then in one transaction the service's process,
// the operation type's own step (or a push) and beforeCommit; after the commit afterProcess, then the distributed transactions registered meanwhile.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fca.common.helper.FcaBotpHelper;

public final class Operations {

    private static final Log LOGGER = LogFactory.getLog(Operations.class);

    /** the starting status of each standard operation type that moves a bill's status */
    private static final Map<String, String> STARTS = new HashMap<>();

    static {
        STARTS.put("submit", "A");
        STARTS.put("unsubmit", "B");
        STARTS.put("audit", "B");
        STARTS.put("unaudit", "C");
    }

    private Operations() {
    }

    /** the bills are the objects given, or else those stored under the pks given */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] objects, Object[] pks, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        JSONObject binding = type.getOperation(opKey);
        OperationResult result = new OperationResult();
        if (binding == null) {
            return fail(result, "form " + entity + " has no operation " + opKey);
        }
        JSONObject variables = binding.getJSONObject("variables");
        if (variables != null) {
            variables.forEach((name, value) -> opOption.getVariables().putIfAbsent(name, value.toString()));
        }
        DynamicObject[] bills = objects != null ? objects : Store.load(pks, type);
        for (DynamicObject bill : bills) {
            Object pk = Values.pkOf(entity, bill.getRaw("id"));
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                bill.set("id", Store.genId());
            }
        }
        result.setBillCount(bills.length);
        String kind = binding.getString("type") == null ? "donothing" : binding.getString("type");
        Set<Object> refused = new LinkedHashSet<>();
        List<String> errors = new ArrayList<>();
        if ("save".equals(kind)) {
            Arrays.stream(bills).forEach(Operations::fillNew);
        }
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (Object validatorClass : list(binding, "validators")) {
            AbstractValidator validator = (AbstractValidator) Reflect.create(validatorClass.toString(), new Object[0]);
            validator.setDataEntities(dataEntities);
            validator.setOption(opOption);
            try {
                validator.validate();
            } catch (RuntimeException e) {
                return fail(result, e.getMessage());
            }
            collect(result, validator.getValidateResult(), refused, errors);
        }
        collect(result, mustInput(binding, bills, refused), refused, errors);
        collect(result, statusRule(kind, opKey, bills, refused), refused, errors);
        DynamicObject[] passed = Arrays.stream(bills).filter(b -> !refused.contains(b.getPkValue())).toArray(DynamicObject[]::new);
        if (passed.length == 0 && !refused.isEmpty()) {
            return fail(result, String.join("\n", errors));
        }
        AbstractTmcBizOppService service = binding.containsKey("service")
                ? (AbstractTmcBizOppService) Reflect.create(binding.getString("service"), list(binding, "args").toArray()) : null;
        boolean outermost = !Store.inTransaction();
        boolean done = false;
        Store.begin();
        try {
            if (service != null) {
                service.setOperationVariable(new HashMap<>(opOption.getVariables()));
                service.setOperationResult(result);
                service.process(passed);
            }
            if ("push".equals(kind)) {
                push(binding.getString("target"), entity, opOption, passed, result);
            } else {
                ownStep(binding, kind, type, passed);
            }
            if (service != null) {
                service.beforeCommit(passed);
            }
            done = true;
        } catch (RuntimeException e) {
            LOGGER.error("operation " + opKey + " of " + entity + " failed", e);
            fail(result, e.getMessage());
        } finally {
            Store.end(done);
        }
        if (done) {
            Arrays.stream(passed).forEach(b -> result.getSuccessPkIds().add(b.getPkValue()));
            result.setSuccess(refused.isEmpty());
            if (!errors.isEmpty()) {
                result.setMessage(String.join("\n", errors));
            }
            if (service != null) {
                service.afterProcess(passed);
            }
        }
        if (outermost) {
            Dtx.afterTransaction(done);
        }
        return result;
    }

    /** the standard operation types move a bill only from their own starting status; checked after the validators */
    private static ValidateResult statusRule(String kind, String opKey, DynamicObject[] bills, Set<Object> refused) {
        ValidateResult statusResult = new ValidateResult();
        String from = STARTS.get(kind);
        if (from == null) {
            return statusResult;
        }
        for (DynamicObject bill : bills) {
            if (!refused.contains(bill.getPkValue()) && bill.containsProperty("billstatus") && !from.equals(bill.getString("billstatus"))) {
                OperateErrorInfo info = new OperateErrorInfo("billstatus", ErrorLevel.Error, bill.getPkValue());
                info.setMessage(bill.getString("billno") + ": " + opKey + " takes a bill in status " + from
                        + ", this one is in " + bill.getString("billstatus") + ".");
                statusResult.getAllErrorInfo().add(info);
            }
        }
        return statusResult;
    }

    /** the form's must-input fields (the binding's "required"), checked after the bound validators */
    private static ValidateResult mustInput(JSONObject binding, DynamicObject[] bills, Set<Object> refused) {
        ValidateResult mustResult = new ValidateResult();
        List<Object> required = list(binding, "required");
        for (DynamicObject bill : bills) {
            if (refused.contains(bill.getPkValue())) {
                continue;
            }
            for (Object field : required) {
                Object value = bill.get(field.toString());
                if (value == null || "".equals(value)) {
                    OperateErrorInfo info = new OperateErrorInfo(field.toString(), ErrorLevel.Error, bill.getPkValue());
                    info.setMessage(field + " must be filled in.");
                    mustResult.getAllErrorInfo().add(info);
                }
            }
        }
        return mustResult;
    }

    private static void collect(OperationResult result, ValidateResult validateResult, Set<Object> refused, List<String> errors) {
        List<OperateErrorInfo> infos = validateResult.getAllErrorInfo();
        if (!infos.isEmpty()) {
            result.getValidateResult().getValidateErrors().add(validateResult);
            result.getAllErrorOrValidateInfo().addAll(infos);
        }
        for (OperateErrorInfo info : infos) {
            if (info.getLevel() == ErrorLevel.Error) {
                refused.add(info.getPkValue());
                errors.add(info.getMessage());
            }
        }
    }

    /** a new bill's creator, creation time and number, filled on save before the plug-ins run where empty */
    private static void fillNew(DynamicObject bill) {
        Long creator = Values.idOf(bill.getRaw("creator"));
        if (bill.containsProperty("creator") && (creator == null || creator == 0L)) {
            bill.set("creator", RequestContext.get().getCurrUserId());
        }
        if (bill.containsProperty("createtime") && bill.getRaw("createtime") == null) {
            bill.set("createtime", new Date());
        }
        numberIfBlank(bill);
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    private static List<Object> list(JSONObject binding, String key) {
        JSONArray items = binding.getJSONArray(key);
        return items == null ? new ArrayList<>() : items;
    }

    /** the forms' coding rule: a bill without a number is numbered by its form and id */
    public static void numberIfBlank(DynamicObject bill) {
        // A blank number becomes the upper-cased form name, a dash and the id, so a bill of form x
        // with id 42 becomes X-42, whereas the platform numbers bills by the coding rule set up
        // for the form.
        if (bill.containsProperty("billno") && bill.getString("billno").isEmpty()) {
            bill.set("billno", bill.getDataEntityType().getName().toUpperCase() + "-" + bill.getPkValue());
        }
    }

    /**
     * the conversion platform's push: the target bills made by FcaBotpHelper.pushPage with the conversion rule named in
     * the variable "rule" (it writes the links), then saved through the target form's save operation; a refused save
     * undoes the push
     */
    private static void push(String target, String entity, OperateOption option, DynamicObject[] bills, OperationResult result) {
        Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        ConvertOperationResult converted = FcaBotpHelper.pushPage(option.getVariableValue("rule", ""), pks, entity, target);
        List<DynamicObject> targets = converted.loadTargetDataObjects(BusinessDataReader::loadRefence, EntityMetadataCache.getDataEntityType(target));
        OperationResult saved = execute("save", target, targets.toArray(new DynamicObject[0]), null, OperateOption.create());
        if (!saved.isSuccess()) {
            throw new KDBizException(saved.getMessage());
        }
        result.setMessage(target + " saved: " + saved.getSuccessPkIds());
    }

    /** the operation type's own step, after the binding's "set" values */
    private static void ownStep(JSONObject binding, String kind, MainEntityType type, DynamicObject[] bills) {
        JSONObject set = binding.getJSONObject("set");
        Map<String, Object> values = set == null ? new HashMap<>() : new HashMap<>(set);
        Long user = RequestContext.get().getCurrUserId();
        switch (kind) {
            case "submit": values.put("billstatus", "B"); break;
            case "unsubmit":
            case "unaudit": values.put("billstatus", "A"); break;
            case "audit":
                values.put("billstatus", "C");
                values.put("auditor", user);
                values.put("auditdate", new Date());
                break;
            case "enable": values.put("enable", Boolean.TRUE); break;
            case "disable": values.put("enable", Boolean.FALSE); break;
            case "delete":
                Store.delete(type, Arrays.stream(bills).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                return;
            default:
        }
        for (DynamicObject bill : bills) {
            values.forEach(bill::set);
        }
        if (!values.isEmpty() || "save".equals(kind)) {
            Store.save(bills);
        }
    }
}
