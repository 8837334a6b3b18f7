/*
 * Runs four rule-analysis jobs against one small in-memory model and prints what each returns.
 * setUp must run first. It saves three cells to a CubeDataService and one template's member
 * relation to a TemplateService, and registers both with DispatchServiceHelper under those names.
 * It then builds the ModelCacheHelper that the model-based jobs receive. The rule and range
 * helpers build the rules and dimension-to-members maps the jobs pass on, all tied to dataset 100
 * and the dimension numbers in the constants. filterByProperty takes no model and builds its own
 * members and calc tree.
 */
package kd.epm.eb.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.impl.EqualsCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.MemberSetCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.PropertyCalc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.ModelCacheHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.template.TemplateMemberModel.AreaMemberRel;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper;
import kd.epm.eb.olap.impl.bizrule.RuleTraceHelper.RuleTraceContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.func.calc.MemberPropertiesFilterCalc;
import kd.epm.eb.olap.impl.utils.rule.RuleOptimizeUtil;
import kd.epm.eb.service.CubeDataService;
import kd.epm.eb.service.TemplateService;

import org.apache.commons.lang3.tuple.Triple;

/**
 * Does the host's part for the four jobs: builds a small model, fills the stand-in services, then
 * calls each job and prints its result.
 */
public class RuleExample {
    /**
     * These come from SysDimensionEnum, so they are the strings Entity, Account and BudgetPeriod,
     * and every range and cell coordinate here is keyed by them.
     */
    public static final String ENTITY = SysDimensionEnum.Entity.getNumber();
    public static final String ACCOUNT = SysDimensionEnum.Account.getNumber();
    public static final String PERIOD = SysDimensionEnum.BudgetPeriod.getNumber();
    /**
     * Every rule built by rule() and every saved cell belongs to this dataset, and only the
     * Account members carry it as their dataset id.
     */
    public static final Long DATASET_ID = 100L;
    /**
     * Only rule 10 is linked to this template, through the map built in templateRowRelation.
     */
    public static final Long TEMPLATE_ID = 500L;

    public static void main(String[] args) throws OlapException {
        // setUp runs first so that the services Evaluator looks up through DispatchServiceHelper
        // are registered before any job needs them.
        IModelCacheHelper model = setUp();

        System.out.println("1. Rules set off by R1 (left scope periods P02,P01):");
        // P02 is given before P01 and range keeps that order; each row prints its nodes' ids and
        // their calc requests' member info joined by arrows.
        for (List<RuleNodeBo> row : traceRules(model, "P02,P01").getRowRuleList()) {
            System.out.println("  row: " + row.stream().map(node -> node.getId() + " " + node.getCalcRequest().getMemberInfo())
                    .collect(Collectors.joining(" -> ")));
        }

        System.out.println("2. R1 narrowed by entity (A2 has data at E01, A3 at E03, in P01):");
        // The three calls below share this one rule object, and it is cleared only after the first
        // two have run, so only the third sees no right page members.
        RuleDto start = startRule();
        System.out.println("  " + optimizeByEntity(model, start, "", 2));
        // The same call again, but with the DEPEN type string as the source instead of an empty
        // string; the partition count stays 2.
        System.out.println("  dependency: " + optimizeByEntity(model, start, RuleExecuteTypeEnum.DEPEN.getType(), 2));
        // This removes the single Entity entry that rule() copied from the left members, leaving
        // the map empty for the last call.
        start.getRightPageMembers().clear();
        System.out.println("  no right page members: " + optimizeByEntity(model, start, "", 2));

        System.out.println("3. Template row relations:");
        // Rule 10 has an entry in the template map and rule 11 has none, so the two calls show
        // both cases.
        for (long ruleId : new long[]{10L, 11L}) {
            System.out.println("  R" + ruleId + (ruleId == 10L ? " (template " + TEMPLATE_ID + "):" : " (no template):"));
            for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> page : templateRowRelation(model, ruleId)) {
                // A null right element prints as null; otherwise each row array is printed with
                // Arrays.toString and the rows are joined with no separator.
                System.out.println("    " + page.getLeft() + " " + page.getMiddle() + " " + (page.getRight() == null ? null
                        : page.getRight().stream().map(Arrays::toString).collect(Collectors.joining())));
            }
        }

        System.out.println("4. Filter(Leaves(b), [b].CurrentMember.Properties(\"A3\")=[b].[x].Properties(\"A3\")):");
        // b1 has A3 = 10, the same as b2 and b4, while b5 has no A3 property at all.
        System.out.println("  x = b1: " + filterByProperty("b1"));
        System.out.println("  x = b5 (no A3): " + filterByProperty("b5"));
    }

    /**
     * The model (Entity, Account, BudgetPeriod; dataset 100), its cells and template 500.
     */
    public static IModelCacheHelper setUp() {
        // Each cell is saved with its coordinates only, one member per dimension, and no value.
        CubeDataService cube = new CubeDataService();
        // Each string lists entity, account and period in the order of the puts below, so
        // E01,A2,P01 becomes {Entity=E01, Account=A2, BudgetPeriod=P01}.
        for (String cell : new String[]{"E01,A2,P01", "E03,A3,P01", "E02,A2,P02"}) {
            String[] members = cell.split(",");
            Map<String, String> coordinates = new HashMap<>(3);
            coordinates.put(ENTITY, members[0]);
            coordinates.put(ACCOUNT, members[1]);
            coordinates.put(PERIOD, members[2]);
            cube.saveCell(DATASET_ID, coordinates);
        }
        // This is the name Evaluator passes to invokeBizService when it queries cells.
        DispatchServiceHelper.register("CubeDataService", cube);

        TemplateService templateService = new TemplateService();
        // The page members are periods P01 and P02 and the view members are empty. The first three
        // areas have floatOnWhere -1, and each row string follows its area's rowMemberRelDims, so
        // E01,A1 means Entity E01 with Account A1. The last area floats at 0 and has no relation
        // dims or rows.
        templateService.saveMemberRel(1L, TEMPLATE_ID, new TemplateMemberModel(range(PERIOD, "P01,P02"), new HashMap<>(),
                Arrays.asList(new AreaMemberRel(range(ACCOUNT, "A1,A2"), -1, Arrays.asList(ENTITY, ACCOUNT), rows("E01,A1", "E02,A2", "E03,A1")),
                        new AreaMemberRel(range(ACCOUNT, "A5"), -1, Collections.singletonList(ENTITY), rows("E01")),
                        new AreaMemberRel(range(ACCOUNT, "A3"), -1, Collections.singletonList(ENTITY), rows("E02")),
                        new AreaMemberRel(range(ACCOUNT, "A1"), 0, null, null))));
        DispatchServiceHelper.register("TemplateService", templateService);

        // Member ids are the dimension id times 100 plus the member's position, so A1 is 200 and
        // A7 is 206. The constructor also adds dataset 100 to the DatasetServiceHelper singleton.
        return new ModelCacheHelper(new Model(1L, "M01"), Arrays.asList(
                dimension(1L, ENTITY, "En", null, "E01,E02,E03,E04"),
                dimension(2L, ACCOUNT, "Ac", DATASET_ID, "A1,A2,A3,A4,A5,A6,A7"),
                dimension(3L, PERIOD, "BP", null, "P01,P02,P03,P04")),
                Collections.singletonList(new Dataset(DATASET_ID, "DS01", Arrays.asList(ENTITY, ACCOUNT, PERIOD))));
    }

    /**
     * R1 writes A1; R2 reads A1; R3 reads A1 of the period before; R4 reads A4, which no rule
     * writes; then any further rules.
     */
    public static RuleTraceContext traceRules(IModelCacheHelper model, String periods, RuleDto... more) {
        RuleDto start = startRule();
        // R2 to R4 are built by rule(), so each writes all four entities and periods. Only R3
        // reads with offset -1.
        List<RuleDto> rules = new ArrayList<>(Arrays.asList(start,
                rule(2L, "[Account.A5] = [Account.A1] * 2", "A5", 0, "A1"),
                rule(3L, "[Account.A6] = [Account.A1]", "A6", -1, "A1"),
                rule(4L, "[Account.A7] = [Account.A4]", "A7", 0, "A4")));
        rules.addAll(Arrays.asList(more));
        // The trace range is E01 and E02 for Account A1 over the given periods, kept in the order
        // given, and R1 is wrapped as the starting RuleBo.
        RuleTraceContext ctx = new RuleTraceContext(range(ENTITY, "E01,E02", ACCOUNT, "A1", PERIOD, periods),
                rules, new RuleBo(start), model);
        // Nothing is taken from this call's return; the caller reads its rows from ctx afterwards.
        RuleTraceHelper.findExecuteRules(ctx);
        return ctx;
    }

    /**
     * The range covers all four entities, accounts A1 to A3 and only P01. exePartition and source
     * pass straight through; main gives either an empty source or the DEPEN type.
     */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper model, RuleDto rule, String source, int exePartition) {
        return RuleOptimizeUtil.optimizeByEntity(model, DATASET_ID,
                range(ENTITY, "E01,E02,E03,E04", ACCOUNT, "A1,A2,A3", PERIOD, "P01"), rule, exePartition, source);
    }

    /**
     * R10 is linked to template 500, R11 to none.
     */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> templateRowRelation(
            IModelCacheHelper model, long ruleId) {
        RuleDto rule = new RuleDto();
        rule.setId(ruleId);
        rule.setNumber("R" + ruleId);
        // Only rule 10 maps to a template, so ruleId 11 finds no entry here.
        Map<Long, Set<Long>> templateMap = new HashMap<>(1);
        templateMap.put(10L, Collections.singleton(TEMPLATE_ID));
        return RuleOptimizeUtil.getTemplateRowRelation(templateMap, rule,
                range(ENTITY, "E01,E02", ACCOUNT, "A1,A2,A3", PERIOD, "P01,P02"), null, new HashMap<>(), model);
    }

    /**
     * Members b1 to b5: b1, b2 and b4 have A3 = 10, b3 has 20, b5 has no A3.
     */
    public static List<String> filterByProperty(String target) throws OlapException {
        List<Member> members = new ArrayList<>();
        // Index i holds the A3 of member b(i+1). A null leaves that member with an empty property
        // map rather than an A3 mapped to null.
        Integer[] a3 = {10, 10, 20, 10, null};
        for (int i = 0; i < a3.length; i++) {
            // Unique names take the form [b].[bN], and the ordinal is the index, 0 for b1 up to 4
            // for b5.
            members.add(new Member("[b].[b" + (i + 1) + "]", i, a3[i] == null
                    ? Collections.emptyMap() : Collections.singletonMap("A3", a3[i])));
        }
        // The member is picked by the digits after the first character, so b5 gives 5 and index 4.
        // A non-numeric suffix throws NumberFormatException, and a number outside 1 to 5 throws
        // IndexOutOfBoundsException.
        Member targetMember = members.get(Integer.parseInt(target.substring(1)) - 1);
        // The lambda supplies the expression text. The left PropertyCalc is built with a null
        // member, while the right one is bound to the target.
        MemberPropertiesFilterCalc calc = new MemberPropertiesFilterCalc(
                () -> "Filter(Leaves(b), [b].CurrentMember.Properties(\"A3\")=" + targetMember.getUniqueName() + ".Properties(\"A3\"))",
                new MemberSetCalc(members), new EqualsCalc(new PropertyCalc(null, "A3"), new PropertyCalc(targetMember, "A3")));
        List<String> names = new ArrayList<>();
        // Results come back as Objects and are cast to Member to read their unique names.
        for (Object member : calc.evaluateList(new Evaluator(null))) {
            names.add(((Member) member).getUniqueName());
        }
        return names;
    }

    public static RuleDto startRule() {
        // R1 writes A1 from A2 and A3 with no period offset, so its two right items get the keys
        // k0 and k1.
        return rule(1L, "[Account.A1] = [Account.A2] * 1.1 + [Account.A3]", "A1", 0, "A2", "A3");
    }

    /**
     * A rule of dataset 100 writing an account over all entities and periods, reading accounts of
     * the same dataset with a period offset.
     */
    public static RuleDto rule(Long id, String formula, String writes, int periodOffset, String... reads) {
        // Main dimension 2 is the id setUp gives the Account dimension.
        RuleDto rule = new RuleDto();
        rule.setId(id);
        rule.setNumber("R" + id);
        rule.setDataSetId(DATASET_ID);
        rule.setMainDimensionId(2L);
        rule.setFormulaString(formula);
        rule.setLeftMembers(range(ENTITY, "E01,E02,E03,E04", ACCOUNT, writes, PERIOD, "P01,P02,P03,P04"));
        // The right page members hold the very same Entity set as the left members, not a copy, so
        // a change to that set shows in both.
        rule.getRightPageMembers().put(ENTITY, rule.getLeftMembers().get(ENTITY));
        for (String read : reads) {
            // Keys come from the count of items already added (k0, k1, and so on). This keeps each
            // right item, its rightMembers entry and its offset matched by one key.
            String key = "k" + rule.getRuleRightItemDto().size();
            // Every read of one rule gets the same periodOffset.
            rule.getRuleRightItemDto().add(new RuleRightItemDto(key, DATASET_ID, periodOffset, range(ACCOUNT, read)));
            rule.getRightMembers().put(key, range(ACCOUNT, read));
            rule.getOffsetMap().put(key, periodOffset);
        }
        return rule;
    }

    /**
     * A range from pairs of dimension number and comma-separated members.
     */
    public static Map<String, Set<String>> range(String... dimAndMembers) {
        // LinkedHashMap and LinkedHashSet keep the order given, so P02,P01 stays P02 then P01.
        Map<String, Set<String>> range = new LinkedHashMap<>();
        // Arguments must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last one. A repeated dimension replaces its earlier set.
        for (int i = 0; i < dimAndMembers.length; i += 2) {
            range.put(dimAndMembers[i], new LinkedHashSet<>(Arrays.asList(dimAndMembers[i + 1].split(","))));
        }
        return range;
    }

    private static List<String[]> rows(String... rows) {
        // Each string is split on commas into one row array.
        return Arrays.stream(rows).map(row -> row.split(",")).collect(Collectors.toList());
    }

    private static Dimension dimension(Long id, String number, String shortNumber, Long datasetId, String members) {
        List<kd.epm.eb.common.cache.impl.Member> list = new ArrayList<>();
        for (String member : members.split(",")) {
            // The id is computed before the add, so it uses the member's position: dimension 1
            // gives E01 id 100 and E04 id 103. Every member of the dimension gets the same
            // datasetId.
            list.add(new kd.epm.eb.common.cache.impl.Member(id * 100 + list.size(), member, datasetId));
        }
        return new Dimension(id, number, shortNumber, list);
    }
}
