/*
 * Parameter object for a transfer bill sync transaction. It holds the local bill ids, optional
 * entry ids, optional remote document ids, the local and remote entity names, the target branch
 * and optional journal info. Six constructors each fill a different subset of these fields, and
 * any field a constructor does not take stays null until its setter is called. CallbackParam
 * copies from this class every field except the journal list. The overloads differ only in where a
 * List or a String sits. For example, a call such as new SyncParam(ids, "x", null, branch) matches
 * both the four-argument form with two Strings and the one with a journal List, so it will not
 * compile without a cast.
 */
package kd.tmc.fca.business.opservice.transbill.bean;

import java.util.List;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;
import kd.tmc.fca.common.helper.JournalInfo;

/**
 * 划拨单事务参数
 *
 */
public class SyncParam implements Param {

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

    /** 远端目标分支 */
    private BranchCodeEnum branchCode;

    /**
     * Journal info for the sync. It is set only by the constructor that takes a journal list or by
     * its setter, and stays null otherwise.
     */
    private List<JournalInfo> journalInfoList;

    /**
     * Sets the bill ids, both entity names and the branch. Entry ids, target ids and the journal
     * list stay null.
     */
    public SyncParam(List<Object> pkIdList, String entityName, String targetEntityName, BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entityName = entityName;
        this.targetEntityName = targetEntityName;
        this.branchCode = branchCode;
    }

    /**
     * The fullest constructor; only the journal list stays null. The local entity name comes
     * between the entry ids and the target ids, so the two id lists are easy to swap by mistake.
     */
    public SyncParam(List<Object> pkIdList, List<Object> entryPkIdList, String entityName, List<Object> targetPkIdList, String targetEntityName,
        BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entryPkIdList = entryPkIdList;
        this.entityName = entityName;
        this.targetPkIdList = targetPkIdList;
        this.targetEntityName = targetEntityName;
        this.branchCode = branchCode;
    }

    /**
     * Sets the entry ids and the target entity name, but not the target ids.
     */
    public SyncParam(List<Object> pkIdList, List<Object> entryPkIdList, String entityName, String targetEntityName, BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entryPkIdList = entryPkIdList;
        this.entityName = entityName;
        this.targetEntityName = targetEntityName;
        this.branchCode = branchCode;
    }

    /**
     * Sets the journal list. Entry ids, target ids and the target entity name stay null.
     */
    public SyncParam(List<Object> pkIdList, String entityName, List<JournalInfo> journalInfoList, BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entityName = entityName;
        this.journalInfoList = journalInfoList;
        this.branchCode = branchCode;
    }

    /**
     * Minimal form: the bill ids, the local entity and the branch; every other field stays null.
     */
    public SyncParam(List<Object> pkIdList, String entityName, BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entityName = entityName;
        this.branchCode = branchCode;
    }

    /**
     * Adds the entry ids to the minimal form. The target entity and the target ids stay null.
     */
    public SyncParam(List<Object> pkIdList, List<Object> entryPkIdList, String entityName, BranchCodeEnum branchCode) {
        this.pkIdList = pkIdList;
        this.entryPkIdList = entryPkIdList;
        this.entityName = entityName;
        this.branchCode = branchCode;
    }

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

    public List<JournalInfo> getJournalInfoList() {
        return journalInfoList;
    }

    public void setJournalInfoList(List<JournalInfo> journalInfoList) {
        this.journalInfoList = journalInfoList;
    }

    @Override
    public String toString() {
        // Unlike CallbackParam, this puts the branch code in quotes and also prints the journal
        // list.
        return "SyncParam{" +
            "pkIdList=" + pkIdList +
            ", entryPkIdList=" + entryPkIdList +
            ", targetPkIdList=" + targetPkIdList +
            ", entityName='" + entityName + '\'' +
            ", targetEntityName='" + targetEntityName + '\'' +
            ", branchCode='" + branchCode + '\'' +
            ", journalInfoList=" + journalInfoList +
            '}';
    }
}
