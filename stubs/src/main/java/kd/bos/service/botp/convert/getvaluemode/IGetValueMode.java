// Stand-in for the platform's kd.bos.service.botp.convert.getvaluemode.IGetValueMode.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;

import kd.bos.service.botp.convert.var.IVariableMode;

public interface IGetValueMode {

    List<IVariableMode> getVars();
}
