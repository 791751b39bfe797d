// The start: does the platform's part for the plug-ins of this module on an H2 file store in the folder given.
//   java -jar target/tmc-fca-business.jar --db DIR [--user ID] COMMAND ...
//   load FILE.json                          store the records of FILE ({"form":[{field:value,...}],...})
//   op FORM OPKEY ID[,ID...]|@FILE.json|- [NAME=VALUE ...]
//                                           run an operation on stored bills, on the new bills of FILE, or on none
//   show FORM ID                            print a stored record as JSON
//   task CLASS [NAME=VALUE ...]             run a scheduled task with those parameters
//   call APP SERVICE METHOD [ARG ...]       call a registered service as another application would
//                                           (an argument @FILE is the text of FILE)
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        List<String> words = new ArrayList<>(Arrays.asList(args));
        String db = option(words, "--db", null);
        if (db == null || words.isEmpty()) {
            System.err.println("usage: --db DIR [--user ID] load FILE.json | op FORM OPKEY ID[,ID...]|@FILE.json [NAME=VALUE ...]"
                    + " | show FORM ID | task CLASS [NAME=VALUE ...] | call APP SERVICE METHOD [ARG|@FILE ...]");
            System.exit(2);
        }
        // Each command runs as user 1 unless --user names another, whereas the platform takes the
        // current user from the signed-in session.
        RequestContext.get().setUserId(option(words, "--user", "1"));
        Store.open("jdbc:h2:file:" + new File(db, "fca").getAbsolutePath());
        System.exit(run(words, System.out) ? 0 : 1);
    }

    private static String option(List<String> words, String name, String defaultValue) {
        int at = words.indexOf(name);
        if (at < 0 || at + 1 >= words.size()) {
            return defaultValue;
        }
        String value = words.get(at + 1);
        words.subList(at, at + 2).clear();
        return value;
    }

    /** runs one command; false when it failed */
    public static boolean run(List<String> words, PrintStream out) throws IOException {
        switch (words.get(0)) {
            case "load":
                load(read(words.get(1)), out);
                return true;
            case "op":
                return op(words, out);
            case "show":
                DynamicObject record = BusinessDataServiceHelper.loadSingle(words.get(2), words.get(1));
                out.println(record == null ? "no " + words.get(1) + " " + words.get(2)
                        : JSON.toJSONString(Json.toJson(record), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
                return record != null;
            case "task":
                Map<String, Object> params = new java.util.HashMap<>();
                for (String param : words.subList(2, words.size())) {
                    params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
                }
                ((AbstractTask) Reflect.create(words.get(1), new Object[0])).execute(RequestContext.get(), params);
                out.println("task " + words.get(1) + " done");
                return true;
            case "call":
                List<Object> callArgs = new ArrayList<>();
                for (String arg : words.subList(4, words.size())) {
                    callArgs.add(arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), StandardCharsets.UTF_8) : arg);
                }
                Object answer = Services.invoke(words.get(1), words.get(2), words.get(3), callArgs.toArray());
                out.println(answer instanceof String ? answer : JSON.toJSONString(answer));
                return true;
            default:
                throw new IllegalArgumentException("unknown command " + words.get(0));
        }
    }

    /** stores the records of each form through SaveServiceHelper */
    public static void load(JSONObject forms, PrintStream out) {
        for (Map.Entry<String, Object> form : forms.entrySet()) {
            DynamicObject[] records = records(form.getKey(), (JSONArray) form.getValue());
            SaveServiceHelper.save(records);
            out.println(form.getKey() + ": " + records.length + " stored");
        }
    }

    private static boolean op(List<String> words, PrintStream out) throws IOException {
        String form = words.get(1);
        OperateOption option = OperateOption.create();
        for (String variable : words.subList(4, words.size())) {
            int eq = variable.indexOf('=');
            option.setVariableValue(variable.substring(0, eq), variable.substring(eq + 1));
        }
        String bills = words.get(3);
        OperationResult result = bills.startsWith("@")
                ? OperationServiceHelper.executeOperate(words.get(2), form, records(form, read(bills.substring(1)).getJSONArray(form)), option)
                : OperationServiceHelper.executeOperate(words.get(2), form, "-".equals(bills) ? new Object[0] : bills.split(","), option);
        out.println("success: " + result.isSuccess());
        out.println("bills: " + result.getBillCount() + ", done: " + result.getSuccessPkIds());
        for (ValidateResult validateResult : result.getValidateResult().getValidateErrors()) {
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                out.println(info.getLevel() + " [" + info.getPkValue() + "] " + info.getMessage());
            }
        }
        if (!result.getMessage().isEmpty()) {
            out.println("message: " + result.getMessage());
        }
        return result.isSuccess();
    }

    private static JSONObject read(String file) throws IOException {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject[] records(String form, JSONArray rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(form);
        return rows.stream().map(r -> Json.toObject(type, (Map<String, Object>) r)).toArray(DynamicObject[]::new);
    }
}
