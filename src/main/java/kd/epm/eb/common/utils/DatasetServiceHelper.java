/*
 * Keeps one process-wide map of datasets by id, filled by ModelCacheHelper's constructor. A later
 * dataset with the same id replaces the earlier one, and an unknown id gives null.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dataset;

/**
 * The datasets that the model caches hold, by id.
 */
public class DatasetServiceHelper {
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();
    private final Map<Long, Dataset> dataSets = new HashMap<>(16);

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    public void addDataSet(Dataset dataSet) {
        dataSets.put(dataSet.getId(), dataSet);
    }

    public Dataset getDataSet(Long id) {
        return dataSets.get(id);
    }
}
