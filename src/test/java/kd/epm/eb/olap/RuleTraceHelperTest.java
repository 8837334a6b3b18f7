/*
 * Checks rule tracing over periods through RuleExample.traceRules. Each row holds the rule nodes
 * of one period, and each node id is the rule number and a period joined by '_'. A rule that
 * writes a later period is listed under that period, and one whose period would pass the last
 * member is left out.
 */
package kd.epm.eb.olap;

import static kd.epm.eb.example.RuleExample.ACCOUNT;
import static kd.epm.eb.example.RuleExample.PERIOD;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.example.RuleExample;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;

import org.junit.Test;

public class RuleTraceHelperTest {
    private final IModelCacheHelper model = RuleExample.setUp();

    private List<String> ids(List<RuleNodeBo> row) {
        // Gives the node ids in row order, such as "3_P02".
        return row.stream().map(RuleNodeBo::getId).collect(Collectors.toList());
    }

    @Test
    public void oneRowPerPeriodWithOffsetRuleShiftedForward() {
        // Periods are passed as "P02,P01", yet the first row is P01, so rows follow period order,
        // not input order.
        List<List<RuleNodeBo>> rows = RuleExample.traceRules(model, "P02,P01").getRowRuleList();
        assertEquals(2, rows.size());
        // Rule 3 writes the period after the one it reads, so the P01 row lists it as 3_P02.
        assertEquals(Arrays.asList("1_P01", "2_P01", "3_P02"), ids(rows.get(0)));
        assertEquals(Arrays.asList("1_P02", "2_P02", "3_P03"), ids(rows.get(1)));
        RuleNodeBo offsetNode = rows.get(0).get(2);
        // The shifted node's request covers only the written account A6 at the written period P02.
        assertEquals(Collections.singleton("A6"), offsetNode.getCalcRequest().getMemberInfo().get(ACCOUNT));
        assertEquals(Collections.singleton("P02"), offsetNode.getCalcRequest().getMemberInfo().get(PERIOD));
    }

    @Test
    public void periodShiftedPastTheLastMemberIsDropped() {
        // R3 writes the period after the one it reads: nothing it writes follows P04.
        List<List<RuleNodeBo>> rows = RuleExample.traceRules(model, "P04").getRowRuleList();
        // Rule 3 would write the period after P04, so it is missing from the P04 row.
        assertEquals(Arrays.asList("1_P04", "2_P04"), ids(rows.get(0)));
        // R5, on any period, reads A1 of the same period, then of the period before: the second item adds nothing at P04.
        RuleDto both = RuleExample.rule(5L, "[Account.A4] = [Account.A1] + [Account.A1]", "A4", 0, "A1");
        both.getLeftMembers().remove(PERIOD);
        both.getRuleRightItemDto().add(new RuleRightItemDto("k1", RuleExample.DATASET_ID, -1, RuleExample.range(ACCOUNT, "A1")));
        both.getRightMembers().put("k1", RuleExample.range(ACCOUNT, "A1"));
        both.getOffsetMap().put("k1", -1);
        List<RuleNodeBo> row = RuleExample.traceRules(model, "P04", both).getRowRuleList().get(0);
        // Rule 5 still appears at P04, and its request stays on P04 alone.
        assertEquals(Arrays.asList("1_P04", "2_P04", "4_P04", "5_P04"), ids(row));
        assertEquals(Collections.singleton("P04"), row.get(3).getCalcRequest().getMemberInfo().get(PERIOD));
    }
}
