// Stand-in for the platform's kd.bos.dataentity.OperateOption: the variables an operation is started with.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        if (!variables.containsKey(name)) {
            throw new IllegalArgumentException("no operation variable " + name);
        }
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
