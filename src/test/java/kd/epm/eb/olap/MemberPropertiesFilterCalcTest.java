package kd.epm.eb.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kd.epm.eb.example.RuleExample;

import org.junit.Test;

public class MemberPropertiesFilterCalcTest {

    @Test
    public void keepsMembersWithTheTargetsPropertyValue() throws Exception {
        assertEquals(Arrays.asList("[b].[b1]", "[b].[b2]", "[b].[b4]"), RuleExample.filterByProperty("b1"));
        assertTrue(RuleExample.filterByProperty("b5").isEmpty());
    }
}
