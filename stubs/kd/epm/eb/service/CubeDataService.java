// Stand-in for the platform's cube data service: the cells of datasets, held in memory.
package kd.epm.eb.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class CubeDataService {
    // 每个数据集的单元格，一个单元格为各维度的成员
    private final Map<Long, Set<Map<String, String>>> cells = new HashMap<>(4);

    public void saveCell(Long datasetId, Map<String, String> cell) {
        cells.computeIfAbsent(datasetId, k -> new HashSet<>()).add(cell);
    }

    /**
     * The cells of the dataset whose member of each dimension of range lies in its set.
     */
    public List<Map<String, String>> queryCells(Long datasetId, Map<String, Set<String>> range) {
        return cells.getOrDefault(datasetId, new HashSet<>()).stream()
                .filter(cell -> range.entrySet().stream().allMatch(e -> e.getValue().contains(cell.get(e.getKey()))))
                .collect(Collectors.toList());
    }
}
