/*
 * Narrows the member ranges a rule formula must read and splits them into calculation areas.
 * optimizeByEntity picks one dimension to partition: Entity, unless it has more than 200 members
 * or is the rule's main dimension. It cuts that dimension's members into chunks, lets the parsed
 * formula trim each chunk's member map, and merges the results. getTemplateRowRelation intersects
 * the rule's members with each area of the linked templates and builds member maps plus row
 * relations, using PageUtil for floating or unlinked cases. It then drops entries covered by an
 * earlier entry with the same relation dimensions and row count.
 */
package kd.epm.eb.olap.impl.utils.rule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.template.TemplateMemberModel;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.utils.PageUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Triple;

public class RuleOptimizeUtil {

    private final static Log log = LogFactory.getLog(RuleOptimizeUtil.class);


    /**
     * 根据实体 拆分公式，减少查询范围
     */
    public static Map<String, Set<String>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap, RuleDto ruleDto,
                                                            int exePartition, String source) {
        // 目标组织为空时，不再计算
        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            // With no target page members there is nothing to calculate, so an empty map is
            // returned before the formula is parsed.
            return new HashMap<>(1);
        }
        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        BinaryExpr expr = (BinaryExpr) parse2RPN.getExpr();

        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        String partDimension = SysDimensionEnum.Entity.getNumber();
        Set<String> entitySet = queryMemberMap.get(partDimension);
        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        // 实体超过200个，取其他维度中成员数量最多且小于等于200的作为基准
        int maxSize = 0;
        // Among the queried dimensions, the one with the most members not exceeding 200 is chosen,
        // skipping BudgetPeriod and the main dimension. For example, Account 150, Product 80 and
        // Entity 500 picks Account. This also runs when the main dimension is Entity, whatever its
        // size. If no dimension qualifies, Entity and its full set stay as the base.
        if (entitySet.size() > 200 || (null != dimension && dimension.getNumber().equals(partDimension))) {
            log.info(ResManager.loadKDString("组织数量超过200个，请以另一个维度作为基准。", "ExecuteRuleServiceImpl_35", "epm-eb-formplugin", new Object[0]));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size <= 200 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && (dimension == null || !dimension.getNumber().equals(dimNumber))
                        && size > maxSize) {
                    maxSize = size;
                    partDimension = dimNumber;
                    entitySet = entry.getValue();
                }
            }
        }
        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());
        List<List<String>> entityPartition;
        if (entitySet.size() > exePartition) {
            // Adding one to the quotient makes pageSize times exePartition exceed the member
            // count, so there are never more than exePartition chunks; for example, 10 members
            // with exePartition 3 give pageSize 4 and chunks of 4, 4 and 2.
            int pageSize = entitySet.size() / exePartition + 1;
            entityPartition = Lists.partition(new ArrayList<>(entitySet), pageSize);
        } else {
            // Guava's partition rejects a size of zero, so the size is at least one and an empty
            // member set gives no chunk.
            entityPartition = Lists.partition(new ArrayList<>(entitySet), Math.max(entitySet.size(), 1));
        }
        for (List<String> entitys : entityPartition) {
            // The evaluator is shared by all chunks, so its collected state is cleared before each
            // analysis.
            evaluator.clearCollect();
            // Each chunk works on a copy of the full query map in which only the partition
            // dimension is replaced by the chunk's members; the other dimensions keep the same set
            // instances as queryMemberMap.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entitys));

            Map<String, Set<String>> hasTrimMap;
            if (RuleExecuteTypeEnum.DEPEN.getType().equals(source)) {
                // When source equals RuleExecuteTypeEnum.DEPEN's type only the right side of the
                // parsed binary expression is analyzed; any other source analyzes the whole
                // expression.
                hasTrimMap = expr.getRight().analyzeRange(partEntityMap, evaluator);
            } else {
                hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
            }

            // 按sql解析优化不生效
            if (hasTrimMap == null) {
                // null means the formula could not narrow this chunk, so the chunk's untrimmed map
                // is kept.
                returnCollection.add(partEntityMap);
                continue;
            }

            //无优化结果map时则跳过
            if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
                // An empty result, or one holding only the "ignore" key, means the chunk needs no
                // calculation and contributes nothing.
                continue;
            }

            // 否则按优化后结果执行
            returnCollection.add(hasTrimMap);
        }

        // 合并结果
        Map<String, Set<String>> unionMap = Maps.newHashMapWithExpectedSize(queryMemberMap.size());
        for (Map<String, Set<String>> sub : returnCollection) {
            // Every kept chunk map is folded into unionMap with mergeMap; if every chunk was
            // skipped, the result is an empty map.
            kd.epm.eb.common.utils.MapUtils.mergeMap(sub, unionMap);
        }
        return unionMap;
    }


    /**
     * 兼容模板关联规则场景
     * 获取行维度的逻辑优化
     *
     * @param currTemplateId 当前数据表模板
     */
    public static List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> getTemplateRowRelation(
            Map<Long, Set<Long>> templateMap, RuleDto executeRule, Map<String, Set<String>> calcMemberInfo,
            Long currTemplateId, Map<Long, TemplateMemberModel> templateMemberModelMap, IModelCacheHelper modelCache) {
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> olapRelationList = new ArrayList<>(10);
        // Templates linked to the rule come from templateMap; a positive currTemplateId replaces
        // them with that one template.
        Set<Long> templateIds = templateMap.get(executeRule.getId());
        if (currTemplateId != null && currTemplateId > 0) {
            templateIds = Sets.newHashSet(currTemplateId);
        }
        if (CollectionUtils.isEmpty(templateIds)) {
            log.info(executeRule.getNumber() + "：规则没关联到模版");
            // Without linked templates, one relation page is built from the whole member info.
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation = PageUtil.
                    getOlapRelationPage(calcMemberInfo, executeRule, modelCache, 1);
            olapRelationList.add(olapRelation);
        } else {
            log.info(executeRule.getNumber() + "，关联规则:" + templateIds);
            for (Long templateId : templateIds) {
                // A template's member model is fetched through TemplateService only when absent,
                // and the fetched model stays in the caller's templateMemberModelMap for later
                // lookups.
                TemplateMemberModel memberRel = templateMemberModelMap.computeIfAbsent(templateId,
                        v -> (TemplateMemberModel) DispatchServiceHelper.invokeBizService("epm", "eb", "TemplateService", "getMemberRel", new Object[]{modelCache.getModelobj().getId(), templateId}));
                for (TemplateMemberModel.AreaMemberRel area : memberRel.getAreaMemberRelList()) {
                    Map<String, Set<String>> exeMap = Maps.newHashMapWithExpectedSize(calcMemberInfo.size());
                    kd.epm.eb.common.utils.MapUtils.mergeMap(calcMemberInfo, exeMap);
                    // Page members, then view members, then the area's row and column members are
                    // layered into one map, so later entries replace earlier ones for the same
                    // dimension.
                    Map<String, Set<String>> areaMap = new HashMap<>(10);
                    areaMap.putAll(memberRel.getPageMember());
                    areaMap.putAll(memberRel.getViewMember());
                    areaMap.putAll(area.getRowColMember());
                    //筛选无交集的区域不计算
                    boolean isCalc = true;
                    // Each dimension of the rule's members is cut down to the area's members, and
                    // retainAll changes the sets held by exeMap. A dimension the area does not
                    // restrict is left unchanged, and an empty intersection excludes the whole
                    // area.
                    for (Map.Entry<String, Set<String>> entry : exeMap.entrySet()) {
                        String dim = entry.getKey();
                        Set<String> memSet = entry.getValue();
                        Set<String> areaSet = areaMap.get(dim);
                        if (CollectionUtils.isEmpty(areaSet)) {
                            continue;
                        }
                        memSet.retainAll(areaSet);
                        if (memSet.isEmpty()) {
                            isCalc = false;
                            break;
                        }
                    }
                    if (!isCalc) {
                        log.info("与模版区域范围无交集，不计算");
                        continue;
                    }
                    // A floating area gets a relation page built from the narrowed map, with no
                    // row filtering.
                    boolean isFloat = (area.getFloatOnWhere() != -1);   //-1为非浮动模板
                    if (isFloat) {
                        log.info(executeRule.getNumber() + "-浮动模版");
                        Triple<Map<String, Set<String>>, List<String>, List<String[]>> olapRelation =
                                PageUtil.getOlapRelationPage(exeMap, executeRule, modelCache, 1);
                        olapRelationList.add(olapRelation);
                    } else {
                        log.info(executeRule.getNumber() + "-非浮动模版");
                        List<String> rowMemberRelDims = area.getRowMemberRelDims();
                        List<String[]> rowMemberRelList = area.getRowMemberRelList();
                        // A non-floating area with no relation dimensions adds no entry.
                        if (CollectionUtils.isNotEmpty(rowMemberRelDims)) {
                            List<String[]> rowRelList = Lists.newArrayListWithExpectedSize(rowMemberRelList.size());
                            // A row is kept only when each of its values lies in exeMap's set for
                            // the dimension at the same index in rowMemberRelDims.
                            for (String[] row : rowMemberRelList) {
                                boolean contain = true;
                                for (int index = 0; index < row.length; index++) {
                                    if (!exeMap.get(rowMemberRelDims.get(index)).contains(row[index])) {
                                        contain = false;
                                        break;
                                    }
                                }
                                if (contain) {
                                    rowRelList.add(row);
                                }
                            }
                            // Duplicate rows are removed by their Arrays.toString text, keeping
                            // the first one; the rows pass through a HashMap, so their original
                            // order is not kept.
                            rowRelList = rowRelList.stream().collect(Collectors.collectingAndThen(
                                    Collectors.toMap(Arrays::toString, array -> array, (array1, array2) -> array1),
                                    map -> new ArrayList<>(map.values())));
                            if (rowRelList.isEmpty()) {
                                log.info("成员关系为空，不计算");
                                continue;
                            }
                            Map<String, Set<String>> relMap = kd.epm.eb.common.utils.MapUtils.relRowToMap(rowRelList, rowMemberRelDims);
                            exeMap.putAll(relMap);    //用行成员关系覆盖已有维度成员

                            // 首行插入关联维度的短编码
                            rowRelList.add(0, rowMemberRelDims.stream().map(e -> modelCache.getDimension(e).getShortNumber()).toArray(String[]::new));
                            // The logged count includes the header row inserted above.
                            log.info("成员关系维度【" + rowMemberRelDims + "】，成员关系数量：" + rowRelList.size());
                            olapRelationList.add(Triple.of(exeMap, rowMemberRelDims, rowRelList));
                        }
                    }
                }
            }
        }
        //去掉重复的行列区域数据
        List<Triple<Map<String, Set<String>>, List<String>, List<String[]>>> distinctList = new ArrayList<>(olapRelationList.size());
        for (int i = 0; i < olapRelationList.size(); i++) {
            Triple<Map<String, Set<String>>, List<String>, List<String[]>> obj = olapRelationList.get(i);
            if (distinctList.isEmpty()) {
                distinctList.add(obj);
            } else {
                int diffCnt = 0;
                for (Triple<Map<String, Set<String>>, List<String>, List<String[]>> distinctObj : distinctList) {
                    boolean diff = true;
                    //若前数据维度以及维度关联关系维度相同, 且各维度成员均一致
                    if (distinctObj.getMiddle().equals(obj.getMiddle()) && distinctObj.getRight() != null && obj.getRight() != null && obj.getRight().size() == distinctObj.getRight().size()) {
                        boolean memDiff = false;
                        for (Map.Entry<String, Set<String>> entry : obj.getLeft().entrySet()) {
                            Set<String> objMemSet = entry.getValue();
                            Set<String> distinctMemSet = distinctObj.getLeft().get(entry.getKey());
                            if (objMemSet != null && distinctMemSet != null) {
                                //不包含全部成员
                                if (!Sets.difference(objMemSet, distinctMemSet).isEmpty()) {
                                    memDiff = true;
                                    break;
                                }
                            }
                        }
                        if (!memDiff) { //若前维度关联关系相同，已有重复数据存在
                            diff = false;
                        }
                    }
                    if (diff) {
                        diffCnt++;
                    }
                }
                //与已有数据都不重复时才加入
                if (diffCnt == distinctList.size()) {
                    distinctList.add(obj);
                }
            }
        }
        return distinctList;
    }

}
