// Stand-in for the TMC base library's kd.tmc.fbp.business.opservice.AbstractTmcBizOppService: an operation service.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {

    protected Map<String, String> operationVariable = new HashMap<>();
    protected OperationResult operationResult;

    /** the fields to load; the stand-in platform loads every field */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }
}
