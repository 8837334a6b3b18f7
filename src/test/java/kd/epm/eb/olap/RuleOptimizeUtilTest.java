/*
 * Checks RuleOptimizeUtil on RuleExample's model. optimizeByEntity narrows a rule's range to
 * entities where its data is found and empties the range when nothing remains. Formulas are read
 * with operator precedence and parentheses, and template row relations are split into pages.
 */
package kd.epm.eb.olap;

import static kd.epm.eb.example.RuleExample.ACCOUNT;
import static kd.epm.eb.example.RuleExample.ENTITY;
import static kd.epm.eb.example.RuleExample.PERIOD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.example.RuleExample;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;

import org.apache.commons.lang3.tuple.Triple;
import org.junit.Test;

public class RuleOptimizeUtilTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts from a fresh model.
     */
    private final IModelCacheHelper model = RuleExample.setUp();

    @Test
    public void optimizeByEntityKeepsEntitiesWithData() {
        RuleDto rule = RuleExample.startRule();
        // With an empty execute type, the range keeps the written account A1, and its entities
        // narrow to E01 and E03.
        Map<String, Set<String>> range = RuleExample.optimizeByEntity(model, rule, "", 2);
        assertEquals(Sets.newHashSet("E01", "E03"), range.get(ENTITY));
        assertEquals(Collections.singleton("A1"), range.get(ACCOUNT));
        // Triggered by a dependency, only the right side is analysed: the written account is not put in.
        range = RuleExample.optimizeByEntity(model, rule, RuleExecuteTypeEnum.DEPEN.getType(), 2);
        assertEquals(Sets.newHashSet("A1", "A2", "A3"), range.get(ACCOUNT));
        // With no right-side page members, the optimised range comes back empty.
        rule.getRightPageMembers().clear();
        assertTrue(RuleExample.optimizeByEntity(model, rule, "", 2).isEmpty());
        // Called directly with an empty entity set, the range also optimises to empty.
        Map<String, Set<String>> noEntity = RuleExample.range(ACCOUNT, "A1,A2,A3", PERIOD, "P01");
        noEntity.put(ENTITY, new HashSet<>());
        assertTrue(RuleOptimizeUtil.optimizeByEntity(model, RuleExample.DATASET_ID, noEntity, RuleExample.startRule(), 2, "").isEmpty());
    }

    @Test
    public void formulaOperatorsTakePrecedenceAndParentheses() {
        // A2 has data at E01 only, A3 at E03 only: a product of both has none.
        RuleDto rule = RuleExample.rule(1L, "[Account.A1] = [Account.A2] + [Account.A2] * [Account.A3]", "A1", 0);
        // '*' binds first, so A2 + (A2 * A3) keeps E01 from A2, while the product, which needs
        // both A2 and A3, has data at no entity.
        assertEquals(Collections.singleton("E01"), RuleExample.optimizeByEntity(model, rule, "", 10).get(ENTITY));
        // Here the sum is multiplied by A3, so every entity lacks one factor and the range is
        // empty.
        rule.setFormulaString("[Account.A1] = ([Account.A2] + [Account.A2]) * [Account.A3]");
        assertTrue(RuleExample.optimizeByEntity(model, rule, "", 10).isEmpty());
        // The trailing '+' has no right operand, and Parse2RPN wraps the failure in an
        // IllegalArgumentException that names the formula.
        rule.setFormulaString("[Account.A1] = [Account.A2] +");
        try {
            RuleExample.optimizeByEntity(model, rule, "", 10);
            // AssertionError is not an IllegalArgumentException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("an unreadable formula was accepted");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("[Account.A1] = [Account.A2] +"));
        }
    }

    @Test
    public void templateAreasAfterOneWithoutIntersectionAreKept() {
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> pages = RuleExample.templateRowRelation(model, 10L);
        assertEquals(3, pages.size());
        // The first page relates Entity then Account. Its rows are compared as a set of strings,
        // so row order does not count.
        assertEquals(Arrays.asList(ENTITY, ACCOUNT), pages.get(0).getMiddle());
        assertEquals(Sets.newHashSet("[En, Ac]", "[E01, A1]", "[E02, A2]"), rowStrings(pages.get(0).getRight()));
        assertEquals(Collections.singleton("A3"), pages.get(1).getLeft().get(ACCOUNT));
        assertEquals(Collections.singleton("E02"), pages.get(1).getLeft().get(ENTITY));
        // The third page has a null row list, not an empty one.
        assertNull(pages.get(2).getRight());
        // Template 11 yields one page holding all three accounts.
        pages = RuleExample.templateRowRelation(model, 11L);
        assertEquals(1, pages.size());
        assertEquals(Sets.newHashSet("A1", "A2", "A3"), pages.get(0).getLeft().get(ACCOUNT));
    }

    /**
     * Arrays.toString renders a row as "[E01, A1]". Collecting into a set drops duplicates and
     * order.
     */
    private static Set<String> rowStrings(List<String[]> rows) {
        Set<String> strings = Sets.newHashSet();
        rows.forEach(row -> strings.add(Arrays.toString(row)));
        return strings;
    }
}
