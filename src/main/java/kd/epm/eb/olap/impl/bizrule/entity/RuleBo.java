/*
 * Wraps a RuleDto, exposing the wrapped rule and its id.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleBo {
    private final RuleDto ruleDto;

    public RuleBo(RuleDto ruleDto) {
        this.ruleDto = ruleDto;
    }

    public Long getId() {
        return ruleDto.getId();
    }

    public RuleDto getRuleDto() {
        return ruleDto;
    }
}
