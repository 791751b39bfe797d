/*
 * Contract for running rule matching and returning the list of match results.
 */
package kd.tmc.fca.business.service.match;

import java.util.List;

import kd.tmc.fca.business.service.match.bean.MatchResultBean;

/**
 * @Description 规则匹配服务接口
 */
public interface IMatchRuleService {

    List<MatchResultBean> match();
}
