/*
 * A dataset of the model cache: its id and number, plus the ordered dimension numbers its cells
 * are keyed by.
 */
package kd.epm.eb.common.cache.impl;

import java.util.List;

public class Dataset extends BaseCache {
    // 数据集的维度编码，按顺序
    private final List<String> dimensionNums;

    public Dataset(Long id, String number, List<String> dimensionNums) {
        super(id, number);
        this.dimensionNums = dimensionNums;
    }

    public List<String> getDimensionNums() {
        return dimensionNums;
    }
}
