/*
 * Checks MemberPropertiesFilterCalc in two ways: through RuleExample.filterByProperty, where the
 * kept members are those that share the target's property value, and directly, with a condition
 * whose two sides both evaluate to null.
 */
package kd.epm.eb.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.EqualsCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.MemberSetCalc;
import kd.epm.eb.algo.olap.mdx.type.Type;
import kd.epm.eb.example.RuleExample;
import kd.epm.eb.olap.impl.func.calc.MemberPropertiesFilterCalc;

import org.junit.Test;

public class MemberPropertiesFilterCalcTest {

    @Test
    public void keepsMembersWithTheTargetsPropertyValue() throws Exception {
        // Target b1 is among the kept members, and target b5 keeps no member at all.
        assertEquals(Arrays.asList("[b].[b1]", "[b].[b2]", "[b].[b4]"), RuleExample.filterByProperty("b1"));
        assertTrue(RuleExample.filterByProperty("b5").isEmpty());
    }

    @Test
    public void nullTargetKeepsMembersWithNullValue() throws Exception {
        // Yields null whatever the evaluator holds. It is used as both sides of the condition.
        Calc none = new Calc() {
            public Object evaluate(Evaluator evaluator) {
                return null;
            }

            public Calc[] getCalcs() {
                return new Calc[0];
            }

            public Type getType() {
                return null;
            }
        };
        List<Member> members = Collections.singletonList(new Member("[b].[b1]", 1, Collections.emptyMap()));
        // EqualsCalc uses Objects.equals, so null against null is true and the single member is
        // kept. The evaluator gets no context member.
        assertEquals(members, new MemberPropertiesFilterCalc(() -> "Filter", new MemberSetCalc(members),
                new EqualsCalc(none, none)).evaluateList(new Evaluator(null)));
    }
}
