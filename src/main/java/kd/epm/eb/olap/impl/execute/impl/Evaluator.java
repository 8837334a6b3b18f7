package kd.epm.eb.olap.impl.execute.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

/**
 * Reads a dataset's cells for the member references of a rule, one chunk of the partition
 * dimension at a time.
 */
public class Evaluator {
    private final String partDimension;
    private final String[] dimensionNums;
    private final Dataset dataSet;
    // 当前分块已读取的单元格，按引用
    private final Map<String, List<Map<String, String>>> collect = new HashMap<>(16);

    /**
     * ruleDto and modelCache are not kept; only the partition dimension, dimension order and
     * dataset are.
     */
    public Evaluator(String partDimension, RuleDto ruleDto, IModelCacheHelper modelCache, String[] dimensionNums, Dataset dataSet) {
        this.partDimension = partDimension;
        this.dimensionNums = dimensionNums;
        this.dataSet = dataSet;
    }

    public String getPartDimension() {
        return partDimension;
    }

    /**
     * The cells of the dataset that lie in range, each a member by dimension; a reference reads
     * them once per chunk.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> read(String key, Map<String, Set<String>> range) {
        // Caches by key alone: a second read of the same key returns the first result even for a
        // different range, until clearCollect. A null result is not stored, so that key is queried
        // again.
        return collect.computeIfAbsent(key, k -> {
            Map<String, Set<String>> query = new HashMap<>(dimensionNums.length);
            // Only the dataset's dimensions go into the query; dimensions outside dimensionNums
            // are dropped from range.
            for (String dim : dimensionNums) {
                if (range.containsKey(dim)) {
                    query.put(dim, range.get(dim));
                }
            }
            // Goes through the service registered as CubeDataService; the result is cast unchecked
            // to a list of cells.
            return (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("epm", "eb", "CubeDataService",
                    "queryCells", new Object[]{dataSet.getId(), query});
        });
    }

    /**
     * Call this between chunks, or the next chunk reuses this chunk's cells.
     */
    public void clearCollect() {
        collect.clear();
    }
}
