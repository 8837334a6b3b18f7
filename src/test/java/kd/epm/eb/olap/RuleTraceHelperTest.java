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
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;

import org.junit.Test;

public class RuleTraceHelperTest {
    private final IModelCacheHelper model = RuleExample.setUp();

    private List<String> ids(List<RuleNodeBo> row) {
        return row.stream().map(RuleNodeBo::getId).collect(Collectors.toList());
    }

    @Test
    public void oneRowPerPeriodWithOffsetRuleShiftedForward() {
        List<List<RuleNodeBo>> rows = RuleExample.traceRules(model, "P02,P01").getRowRuleList();
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("1_P01", "2_P01", "3_P02"), ids(rows.get(0)));
        assertEquals(Arrays.asList("1_P02", "2_P02", "3_P03"), ids(rows.get(1)));
        RuleNodeBo offsetNode = rows.get(0).get(2);
        assertEquals(Collections.singleton("A6"), offsetNode.getCalcRequest().getMemberInfo().get(ACCOUNT));
        assertEquals(Collections.singleton("P02"), offsetNode.getCalcRequest().getMemberInfo().get(PERIOD));
    }

    @Test
    public void periodShiftedPastTheLastMemberIsDropped() {
        // R3 writes the period after the one it reads: nothing it writes follows P04.
        List<List<RuleNodeBo>> rows = RuleExample.traceRules(model, "P04").getRowRuleList();
        assertEquals(Arrays.asList("1_P04", "2_P04"), ids(rows.get(0)));
    }
}
