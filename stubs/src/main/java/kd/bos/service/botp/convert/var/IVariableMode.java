// Stand-in for the platform's kd.bos.service.botp.convert.var.IVariableMode: a variable of a compiled condition.
package kd.bos.service.botp.convert.var;

public interface IVariableMode {
}
