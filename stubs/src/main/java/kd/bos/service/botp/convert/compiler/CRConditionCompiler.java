// Stand-in for the platform's kd.bos.service.botp.convert.compiler.CRConditionCompiler: the source fields a condition
// reads, as variables of its filter rows; the plain conditions here have no formula expression of their own.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.CRCondition;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

public class CRConditionCompiler {

    private final List<IVariableMode> filterVars = new ArrayList<>();

    public CRConditionCompiler(CRCondition condition) {
        if (condition != null) {
            condition.getConditions().forEach(row -> filterVars.add(new SourceFieldVariable(row.getField())));
        }
    }

    public IGetValueMode getGridFilterExecuter() {
        return () -> filterVars;
    }

    public IGetValueMode getExpressionExecuter() {
        return ArrayList::new;
    }
}
