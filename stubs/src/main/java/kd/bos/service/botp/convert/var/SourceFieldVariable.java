// Stand-in for the platform's kd.bos.service.botp.convert.var.SourceFieldVariable: a source field a condition reads.
package kd.bos.service.botp.convert.var;

public class SourceFieldVariable implements IVariableMode {

    private final String fullPropName;

    public SourceFieldVariable(String fullPropName) {
        this.fullPropName = fullPropName;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
