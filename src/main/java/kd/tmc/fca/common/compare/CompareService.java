package kd.tmc.fca.common.compare;

/**
 * 源单与目标单比对服务
 */
public interface CompareService {

    /**
     * @return 比对不通过的结果，键与目标数据相同
     */
    BPlusTree<Long, CompareResult> invoke();
}
