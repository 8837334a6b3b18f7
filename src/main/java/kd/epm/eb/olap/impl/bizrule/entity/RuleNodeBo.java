package kd.epm.eb.olap.impl.bizrule.entity;

import kd.epm.eb.olap.service.request.AlgoCalcRequest;

/**
 * A rule placed in an execution row, with the range it runs on. Its id is the rule's id and
 * first period.
 */
public class RuleNodeBo {
    private final String id;
    private final RuleDto ruleDto;
    private final AlgoCalcRequest calcRequest;

    /**
     * All three are kept as given. The rule is not copied, so edits to it show in every node that
     * holds it.
     */
    public RuleNodeBo(String id, RuleDto ruleDto, AlgoCalcRequest calcRequest) {
        this.id = id;
        this.ruleDto = ruleDto;
        this.calcRequest = calcRequest;
    }

    public String getId() {
        return id;
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }

    public AlgoCalcRequest getCalcRequest() {
        return calcRequest;
    }
}
