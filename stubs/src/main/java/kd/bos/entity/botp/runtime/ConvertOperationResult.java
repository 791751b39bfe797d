// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the unsaved target bills of a push
// and the report of each source bill that could not be pushed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {

    private final List<DynamicObject> targets;
    private final List<SourceBillReport> billReports = new ArrayList<>();

    public ConvertOperationResult(List<DynamicObject> targets) {
        this.targets = targets;
    }

    public boolean isSuccess() {
        return billReports.isEmpty();
    }

    public String getMessage() {
        return billReports.isEmpty() ? "" : billReports.get(0).getFailMessage();
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** the target bills, their references loaded by the loader given */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, MainEntityType targetType) {
        refLoader.accept(targets.toArray(), targetType);
        return targets;
    }
}
