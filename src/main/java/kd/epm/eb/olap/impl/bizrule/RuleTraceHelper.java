/*
 * Breaks a rule trace into execution rows, one for each budget period in the start rule's left
 * scope. findExecuteRules builds each row's starting node with a single-period scope, then calls
 * findRightRules, which walks matchRules depth-first. matchRules finds other rules whose
 * right-hand references overlap the current node's scope and works back to the scope each such
 * rule must recalculate. RuleTraceContext carries the inputs, the model cache and the shared
 * readyRuleSet, which lets each rule-and-first-period key enter the rows only once across all
 * rows. The result is stored in the context as rowRuleList.
 */
package kd.epm.eb.olap.impl.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleNodeBo;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;

import org.apache.commons.collections4.CollectionUtils;

public class RuleTraceHelper {
    private static final Log log = LogFactory.getLog(RuleTraceHelper.class);
    /**
     * Fills ctx.rowRuleList with one list per budget period, ordered by the period numbers' string
     * order. Each list starts with the start rule's node, then holds every rule reached from it in
     * findRightRules order. The context's viewMap, leftScope (with BudgetPeriod and Account
     * entries) and model cache must be set first.
     */
    public static void findExecuteRules(RuleTraceContext ctx) {
        log.info("拆分规则start");
        List<List<RuleNodeBo>> rowRuleList = Lists.newArrayListWithExpectedSize(12);
        // The sort is lexicographic on member numbers, so the first element is the smallest
        // string, not necessarily the earliest period.
        List<String> sortedBpSet = ctx.getLeftScope().get(SysDimensionEnum.BudgetPeriod.getNumber()).stream().sorted(String::compareTo).collect(Collectors.toList());
        // With no periods no row is built, and rowRuleList keeps whatever the context already
        // held.
        if (sortedBpSet.isEmpty()) {
            return;
        }
        //所有左边范围可能的公式范围取并集
        Map<String, Set<String>> mergeScope = Maps.newLinkedHashMap();
        MapUtils.mergeMap(ctx.getLeftScope(), mergeScope);
        // Widens the scope: a rule's left members are added for each dimension that one of its
        // right items references and that the left scope also has, so downstream rules can still
        // match.
        for (RuleDto beMatchRule : ctx.getBeMatchRules()) {
            for (RuleRightItemDto rightItemDto : beMatchRule.getRuleRightItemDto()) {
                Map<String, Set<String>> refMemberMap = rightItemDto.getRefMemberMap();
                refMemberMap.forEach((k, v) -> {
                    if (mergeScope.containsKey(k)) {
                        Set<String> ruleMemSet = beMatchRule.getLeftMembers().get(k);
                        if (CollectionUtils.isNotEmpty(ruleMemSet)) {
                            mergeScope.get(k).addAll(ruleMemSet);
                        }
                    }
                });
            }
        }
        //根据期间数分多个执行范围
        for (String minStartBp : sortedBpSet) {
            RuleBo startRule = ctx.getStartRule();
            // A fresh map of new sets for each row, so narrowing BudgetPeriod to one member here
            // never changes mergeScope for the next period.
            Map<String, Set<String>> exeScope = Maps.newLinkedHashMap();
            mergeScope.forEach((k, v) -> {
                exeScope.put(k, new HashSet<>(v));
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(k)) {
                    HashSet<String> minStartBpSet = new HashSet<>();
                    minStartBpSet.add(minStartBp);
                    exeScope.put(k, minStartBpSet);
                }
            });
            // The dataset comes from the first Account member of the original left scope, not from
            // the widened scope.
            Long dsId = ctx.getModelCache().getMember(SysDimensionEnum.Account.getNumber(), null,
                    ctx.getLeftScope().get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(ctx.getModelCache().getModelobj().getId(), dsId,
                    ctx.getViewMap(), exeScope, Collections.singletonList(startRule.getRuleDto())
            );
            // The node id is rule id plus period, so the same start rule gives one distinct node
            // per period.
            String ruleId = startRule.getId().toString() + "_" + minStartBp;
            RuleNodeBo beginRule = new RuleNodeBo(ruleId, startRule.getRuleDto(), calcRequest);
            // readyRuleSet is not cleared between periods, so a downstream node already found for
            // an earlier row is left out of later rows.
            List<RuleNodeBo> rightRules = findRightRules(ctx, beginRule);
            List<RuleNodeBo> row = Lists.newArrayListWithExpectedSize(rightRules.size() + 1);
            row.add(beginRule);
            row.addAll(rightRules);
            rowRuleList.add(row);
        }
        // Replaces the context's list rather than appending to it.
        ctx.setRowRuleList(rowRuleList);
        log.info("拆分规则end");
    }

    /**
     * Depth-first expansion: direct matches of currRule come first in the result, then each
     * match's own descendants in turn. Recursion ends because matchRules returns only nodes whose
     * id was not yet in readyRuleSet.
     */
    public static List<RuleNodeBo> findRightRules(RuleTraceContext ctx, RuleNodeBo currRule) {
        List<RuleNodeBo> rightRules = Lists.newArrayList();
        // 这里用左边范围,可以排除右边范围无交集的情况
        Map<String, Set<String>> leftScope = currRule.getCalcRequest().getMemberInfo();
        List<RuleNodeBo> matchRules = matchRules(leftScope, ctx, currRule);
        rightRules.addAll(matchRules);
        for (RuleNodeBo matchRule : matchRules) {
            List<RuleNodeBo> subRule = findRightRules(ctx, matchRule);
            rightRules.addAll(subRule);
        }
        return rightRules;
    }

    /**
     * Returns one node for each candidate rule, other than currRule's own rule id, that has at
     * least one right item whose referenced scope overlaps preLeftScope on every dimension of that
     * item's dataset. Each node's calc scope is the union of the left scopes worked back from its
     * overlapping items.
     */
    private static List<RuleNodeBo> matchRules(Map<String, Set<String>> preLeftScope, RuleTraceContext ctx, RuleNodeBo currRule) {
        IModelCacheHelper modelCache = ctx.getModelCache();
        List<RuleDto> beMatchRules = ctx.beMatchRules;
        List<RuleNodeBo> ruleList = Lists.newArrayList();
        for (RuleDto rule : beMatchRules) {
            //去除自引用
            if (rule.getId().equals(currRule.getRuleDto().getId())){
                continue;
            }
            // Gathers the back-propagated scope from all of this rule's right items.
            Map<String, Set<String>> ruleExeScope = Maps.newLinkedHashMap();
            Map<String, Set<String>> ruleScope = rule.getLeftMembers();
            for (RuleRightItemDto rightItemDto : rule.getRuleRightItemDto()) {
                Map<String, Set<String>> itemRightScope = Maps.newLinkedHashMap();
                Map<String, Set<String>> itemRefMemberMap = rightItemDto.getRefMemberMap();
                Long rightDataSetId = rightItemDto.getDataSetId();
                // Every dimension of the right item's dataset must overlap; a single miss empties
                // itemRightScope and drops the item.
                List<Dimension> rightDimensionList = modelCache.getDimensionList(rightDataSetId);
                for (Dimension rDim : rightDimensionList) {
                    String rDimNumber = rDim.getNumber();
                    // A dimension absent from the current scope means no overlap is possible.
                    if (!preLeftScope.containsKey(rDimNumber)) {
                        itemRightScope.clear();
                        break;
                    }
                    Set<String> preMemSet = preLeftScope.get(rDimNumber);
                    // Right-side members are grouped per item by its member key, then by
                    // dimension.
                    Map<String, Set<String>> itemRightMemberMap = rule.getRightMembers().get(rightItemDto.getMemberKey());
                    // 右边未引用则取左边范围
                    Set<String> itemSet = itemRightMemberMap.get(rDimNumber);
                    if (CollectionUtils.isEmpty(itemSet)) {
                        itemSet = ruleScope.get(rDimNumber);
                    }
                    // 期间特殊处理
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(rDimNumber) && rightItemDto.getPeriodOffset() != null && rightItemDto.getPeriodOffset() != 0) {
                        // With a nonzero period offset the item reads shifted periods, so the
                        // rule's left periods are shifted before intersecting.
                        Set<String> bpSet = ruleScope.get(SysDimensionEnum.BudgetPeriod.getNumber());
                        // If the rule does not restrict periods, the current node's periods are
                        // taken as the item's range.
                        if (bpSet == null) {
                            bpSet = ctx.getTotalBpMemberSet();
                            itemRightScope.put(rDimNumber, preMemSet);
                            continue;
                        }
                        // Example: if the rule's left periods shifted by the offset give {P1,P2}
                        // and the current scope holds {P2,P3}, the item keeps {P2}; periods with
                        // no member at the offset are dropped.
                        Set<String> bpNewSet = Sets.newHashSet();
                        for (String bp : bpSet) {
                            Member bpMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bp, rightItemDto.getPeriodOffset());
                            if (bpMember != null) {
                                bpNewSet.add(bpMember.getNumber());
                            }
                        }
                        // 防空判断
                        Set<String> interSet = bpNewSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                        if (!interSet.isEmpty()) {
                            itemRightScope.put(rDimNumber, interSet);
                            continue;
                        }
                    } else {
                        // No explicit members on either side of the rule means the item reads the
                        // whole current range on this dimension.
                        if (CollectionUtils.isEmpty(itemSet)) {
                            itemRightScope.put(rDimNumber, preMemSet);
                            continue;
                        }
                        // 防空判断
                        Set<String> interSet = itemSet.stream().filter(preMemSet::contains).collect(Collectors.toSet());
                        if (!interSet.isEmpty()) {
                            itemRightScope.put(rDimNumber, interSet);
                            continue;
                        }
                    }
                    // Reached only when the intersection is empty; the item is discarded.
                    itemRightScope.clear();
                    break;
                }
                if (org.apache.commons.collections4.MapUtils.isEmpty(itemRightScope)) {
                    continue;
                }
                // 右边表达式是否有偏移
                Integer itemOffset = rule.getOffsetMap().get(rightItemDto.getMemberKey());
                // Offset is looked up per member key in the rule's offset map.
                boolean itemHasOffSet = itemOffset != null && itemOffset != 0;
                // 回推左边范围
                Map<String, Set<String>> returnBackLeftTrimRange = Maps.newHashMapWithExpectedSize(itemRightScope.size());
                List<Dimension> dimensionList = modelCache.getDimensionList(rule.getDataSetId());
                for (Dimension leftDimension : dimensionList) {
                    String dimNumber = leftDimension.getNumber();
                    Set<String> rightMemSet = itemRightScope.get(dimNumber); // 过滤后的右边范围
                    Set<String> ruleMemSet = ruleScope.get(dimNumber); // 原规则左边范围
                    // 表达式有偏移,期间反推
                    if (itemHasOffSet && SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                        // Each overlapping period is shifted by the negated period offset, undoing
                        // the forward shift applied above.
                        Set<String> bpNewSet = Sets.newHashSet();
                        // 负偏移
                        boolean hasNullBp = false;
                        for (String bp : rightMemSet) {
                            Member bpMember = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), bp, -rightItemDto.getPeriodOffset());
                            if (bpMember == null) {
                                hasNullBp = true;
                                break;
                            } else {
                                bpNewSet.add(bpMember.getNumber());
                            }
                        }
                        // If any period cannot be shifted back, this item adds no scope; what other
                        // right items gather for this rule is kept.
                        if (hasNullBp) {
                            returnBackLeftTrimRange.clear();
                            break;
                        } else {
                            returnBackLeftTrimRange.put(dimNumber, bpNewSet);
                            continue;
                        }
                    }
                    // 右边未引用维度不变
                    if (!itemRightScope.containsKey(dimNumber)) {
                        // Dimensions the right item does not cover keep the rule's own left
                        // members, which may be null.
                        returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                        continue;
                    }
                    // 右边未指定成员则取过滤后的右边范围
                    if (itemRefMemberMap.get(dimNumber) == null) {
                        // A dimension in range but without an explicitly referenced member follows
                        // the left cell, so the filtered right range narrows the left side.
                        returnBackLeftTrimRange.put(dimNumber, rightMemSet);
                        continue;
                    }
                    // 右边相关维度不变
                    returnBackLeftTrimRange.put(dimNumber, ruleMemSet);
                }
                // MapUtils.mergeMap folds this item's back-propagated scope into the rule's
                // accumulated scope.
                MapUtils.mergeMap(returnBackLeftTrimRange, ruleExeScope);
            }
            // No item overlapped, so the rule is not affected by the current node.
            if (org.apache.commons.collections4.MapUtils.isEmpty(ruleExeScope)) {
                continue;
            }

            // The node id uses the lexicographically smallest period, matching the id scheme in
            // findExecuteRules.
            List<String> bpList = ruleExeScope.get(SysDimensionEnum.BudgetPeriod.getNumber()).stream().sorted(String::compareTo).collect(Collectors.toList());
            String ruleId = rule.getId().toString() + "_" + bpList.get(0);
            // A failed add means this id is already in some row; skipping it also stops endless
            // recursion through cyclic rules.
            if (!ctx.getReadyRuleSet().add(ruleId)) {
                continue;
            }
            // Like the start node, the dataset comes from the first Account member in the node's
            // own scope.
            Long dsId = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null,
                    ruleExeScope.get(SysDimensionEnum.Account.getNumber()).iterator().next()).getDatasetId();
            AlgoCalcRequest calcRequest = new AlgoCalcRequest(modelCache.getModelobj().getId(), dsId,
                    ctx.getViewMap(), ruleExeScope, Collections.singletonList(rule)
            );
            ruleList.add(new RuleNodeBo(ruleId, rule, calcRequest));
        }
        return ruleList;
    }


    /**
     * Shared state for one trace run. findExecuteRules and matchRules read the inputs and model
     * cache, and they fill readyRuleSet and rowRuleList as they go.
     */
    public static class RuleTraceContext {
        // 左边维度成员
        private Map<String, Set<String>> leftScope;
        // 视图维度成员
        private Map<String, Long> viewMap;
        // 匹配到的规则
        private List<RuleDto> beMatchRules;
        // 起始规则
        private RuleBo startRule;
        // 是否跳过聚合节点
        private boolean skipAgg;
        /**
         * Supplies dimension lists, members, period offsets and the model id for every request
         * built.
         */
        private IModelCacheHelper modelCache;
        // 已经加入满足影响范围的规则缓存,id+minSet.min
        private Set<String> readyRuleSet = new HashSet<>(16);
        // 总期间集合
        private Set<String> totalBpMemberSet = new HashSet<>(1);
        /**
         * Output of findExecuteRules: one list per budget period, the start node first.
         */
        private List<List<RuleNodeBo>> rowRuleList = new ArrayList<>(10);
        // 维度全成员缓存
        private Map<String, Set<String>> allMemCache = new HashMap<>(16);

        /**
         * viewMap is not set here; it is passed unchanged into every AlgoCalcRequest, so set it
         * with setViewMap before findExecuteRules.
         */
        public RuleTraceContext(Map<String, Set<String>> leftScope,
                                List<RuleDto> beMatchRules, RuleBo startRule, IModelCacheHelper modelCache) {
            this.leftScope = leftScope;
            this.beMatchRules = beMatchRules;
            this.startRule = startRule;
            this.modelCache = modelCache;
        }

        public Map<String, Set<String>> getLeftScope() {
            return leftScope;
        }

        public void setLeftScope(Map<String, Set<String>> leftScope) {
            this.leftScope = leftScope;
        }

        public Map<String, Long> getViewMap() {
            return viewMap;
        }

        public void setViewMap(Map<String, Long> viewMap) {
            this.viewMap = viewMap;
        }

        public List<RuleDto> getBeMatchRules() {
            return beMatchRules;
        }

        public void setBeMatchRules(List<RuleDto> beMatchRules) {
            this.beMatchRules = beMatchRules;
        }

        public RuleBo getStartRule() {
            return startRule;
        }

        public boolean isSkipAgg() {
            return skipAgg;
        }

        public void setSkipAgg(boolean skipAgg) {
            this.skipAgg = skipAgg;
        }

        public IModelCacheHelper getModelCache() {
            return modelCache;
        }

        public void setModelCache(IModelCacheHelper modelCache) {
            this.modelCache = modelCache;
        }

        /**
         * Returned live, not copied; matchRules adds ids to it directly, and it persists across
         * all rows.
         */
        public Set<String> getReadyRuleSet() {
            return readyRuleSet;
        }

        public void setRowRuleList(List<List<RuleNodeBo>> rowRuleList) {
            this.rowRuleList = rowRuleList;
        }

        public List<List<RuleNodeBo>> getRowRuleList() {
            return rowRuleList;
        }

        /**
         * Loaded lazily from the BudgetPeriod dimension's members; an empty result means the next
         * call loads it again.
         */
        public Set<String> getTotalBpMemberSet() {
            if (totalBpMemberSet.isEmpty()) {
                Dimension bpDimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
                totalBpMemberSet = bpDimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            }
            return totalBpMemberSet;
        }

        /**
         * Per-dimension lazy cache of all member numbers; an empty cached set is rebuilt on each
         * call.
         */
        public Set<String> getAllMemCache(String dimNumber) {
            Set<String> cacheSet = allMemCache.get(dimNumber);
            if (CollectionUtils.isEmpty(cacheSet)) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                cacheSet = dimension.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                allMemCache.put(dimNumber, cacheSet);
            }
            return cacheSet;
        }
    }
}
