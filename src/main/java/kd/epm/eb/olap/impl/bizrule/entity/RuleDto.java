/*
 * A mutable rule record, filled through its setters and through the maps and list its getters hand
 * out. The three right-side collections are linked by member key: each RuleRightItemDto's key
 * names one entry of rightMembers and one of offsetMap, and the example's rule() adds to all three
 * for each read. Left members and right page members are keyed by dimension number.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A business rule: the formula, the range it writes (left) and what its right side reads.
 */
public class RuleDto {
    private Long id;
    private String number;
    private Long dataSetId;
    private Long mainDimensionId;
    private String formulaString;
    // 左边维度成员
    private Map<String, Set<String>> leftMembers = new HashMap<>();
    // 右边维度成员，按成员key、维度
    private Map<String, Map<String, Set<String>>> rightMembers = new HashMap<>();
    // 右边表达式的期间偏移，按成员key
    private Map<String, Integer> offsetMap = new HashMap<>();
    /**
     * Only the id, number, dataset, main dimension, formula and left members have setters; the
     * right-side collections are filled in place through their getters.
     */
    private List<RuleRightItemDto> ruleRightItemDto = new ArrayList<>();
    // 右边页面维度成员（目标组织）
    private Map<String, Set<String>> rightPageMembers = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    /**
     * The setter keeps the caller's map rather than copying it, so later changes to that map show
     * in the rule.
     */
    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    /**
     * The collections start empty and are returned live, so callers add to them directly. Only
     * leftMembers can be replaced, and only through its setter.
     */
    public Map<String, Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public Map<String, Integer> getOffsetMap() {
        return offsetMap;
    }

    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public Map<String, Set<String>> getRightPageMembers() {
        return rightPageMembers;
    }
}
