/*
 * Contract for one sub-transaction step: the shown implementations gather bills in operation, then
 * register or directly run transactionInvoke.
 */
package kd.tmc.fca.business.opservice.transbill.tx.branch;

import kd.bos.kdtx.common.Param;
import kd.tmc.fca.business.opservice.transbill.tx.BranchCodeEnum;

/**
 * @desc 子事务节点
 */
public interface Branch<T> {

    void operation(T t,String sceneId);

    void transactionInvoke(Param param);

    void callBack(Param param);

    BranchCodeEnum getBranchCodeEnum();
}
