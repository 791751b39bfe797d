package kd.tmc.fca.business.service.match;

import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.tmc.fca.business.service.match.bean.MatchBean;

/**
 * @Description 规则数据转换。不同业务的规则数据不同，需要实现此接口
 */
public interface IMatchDataTransfer {
    /**
     * 匹配数据准备
     */
    List<MatchBean> buildMatchBean();

    /**
     * 返回编号
     */
    String getNumber();

    /**
     * 返回匹配的过滤条件
     */
    Map<Object, String> getFilterStringMap();

    /**
     * 返回单据实体类型
     */
    BillEntityType getBillEntityType();
}
