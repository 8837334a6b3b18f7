/*
 * One immutable right-side reference: the member key that ties it to the rule's rightMembers and
 * offsetMap entries, the dataset it reads and the members it refers to.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Map;
import java.util.Set;

/**
 * One member reference on the right side of a rule.
 */
public class RuleRightItemDto {
    private final String memberKey;
    private final Long dataSetId;
    // 期间偏移
    private final Integer periodOffset;
    // 引用的维度成员
    private final Map<String, Set<String>> refMemberMap;

    public RuleRightItemDto(String memberKey, Long dataSetId, Integer periodOffset, Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.dataSetId = dataSetId;
        // The offset is boxed, so a null offset is stored as given.
        this.periodOffset = periodOffset;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }
}
