/*
 * Parameter object for a transfer bill transaction callback. It carries the local bill ids, the
 * local entry ids, the remote document ids, both entity names and the target branch code. It can
 * be built empty and filled through its setters, or copied from a SyncParam. The copy takes six
 * fields and leaves out the journal info list. The lists are shared by reference, not duplicated,
 * so a later change to a list through either object is visible in both.
 */
package kd.tmc.fca.business.opservice.transbill.bean;

import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;

/**
 * 划拨单回调事务参数
 *
 */
public class CallbackParam implements Param {

    /** 本地事务主表id */
    private List<Object> pkIdList;

    /** 本地事务分录表id */
    private List<Object> entryPkIdList;

    /** 远端事务单据id */
    private List<Object> targetPkIdList;

    /** 本地事务实体 */
    private String entityName;

    /** 远端事务实体 */
    private String targetEntityName;

    /**
     * The remote target branch, copied as the same enum constant that the SyncParam holds.
     */
    private BranchCodeEnum branchCode;

    public List<Object> getPkIdList() {
        return pkIdList;
    }

    public void setPkIdList(List<Object> pkIdList) {
        this.pkIdList = pkIdList;
    }

    public List<Object> getEntryPkIdList() {
        return entryPkIdList;
    }

    public void setEntryPkIdList(List<Object> entryPkIdList) {
        this.entryPkIdList = entryPkIdList;
    }

    public List<Object> getTargetPkIdList() {
        return targetPkIdList;
    }

    public void setTargetPkIdList(List<Object> targetPkIdList) {
        this.targetPkIdList = targetPkIdList;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getTargetEntityName() {
        return targetEntityName;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public BranchCodeEnum getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(BranchCodeEnum branchCode) {
        this.branchCode = branchCode;
    }

    /**
     * Copies the ids, entity names and branch code from the sync parameter. Journal info has no
     * field here and is dropped.
     */
    public CallbackParam(SyncParam param) {
        this.pkIdList = param.getPkIdList();
        this.entryPkIdList = param.getEntryPkIdList();
        this.targetPkIdList = param.getTargetPkIdList();
        this.entityName = param.getEntityName();
        this.targetEntityName = param.getTargetEntityName();
        this.branchCode = param.getBranchCode();
    }

    public CallbackParam() {
    }

    @Override
    public String toString() {
        // Entity names are printed in quotes and the branch code without quotes, so a null name
        // appears as 'null'.
        return "CallbackParam{" +
            "pkIdList=" + pkIdList +
            ", entryPkIdList=" + entryPkIdList +
            ", targetPkIdList=" + targetPkIdList +
            ", entityName='" + entityName + '\'' +
            ", targetEntityName='" + targetEntityName + '\'' +
            ", branchCode=" + branchCode +
            '}';
    }
}
