/*
 * Holds the model and dataset ids, a view map, the member range per dimension and the rules for
 * one calculation. The constructor keeps the given map and list references, and only the member
 * range has a getter.
 */
package kd.epm.eb.olap.service.request;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * A request to calculate rules of a dataset on a member range.
 */
public class AlgoCalcRequest {
    private final Long modelId;
    private final Long datasetId;
    private final Map<String, Long> viewMap;
    /**
     * Keyed by dimension, each key holding its member numbers; in the trace test Account maps to
     * {A6}.
     */
    private final Map<String, Set<String>> memberInfo;
    private final List<RuleDto> rules;

    public AlgoCalcRequest(Long modelId, Long datasetId, Map<String, Long> viewMap,
                           Map<String, Set<String>> memberInfo, List<RuleDto> rules) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.viewMap = viewMap;
        this.memberInfo = memberInfo;
        this.rules = rules;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }
}
