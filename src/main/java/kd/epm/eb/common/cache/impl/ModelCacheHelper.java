/*
 * Answers model-cache lookups from the three lists given at construction, searching them linearly
 * on each call rather than indexing them. Member lookups all go through getMemberOffset. Dataset
 * lookups turn the dataset's dimension numbers into dimensions through getDimension(String).
 * Construction also registers each dataset with the DatasetServiceHelper singleton, so a dataset
 * can be found there by id once a helper holding it exists.
 */
package kd.epm.eb.common.cache.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * Holds a model, its dimensions and its datasets in memory.
 */
public class ModelCacheHelper implements IModelCacheHelper {
    private final Model model;
    private final List<Dimension> dimensions;
    private final List<Dataset> datasets;

    public ModelCacheHelper(Model model, List<Dimension> dimensions, List<Dataset> datasets) {
        this.model = model;
        this.dimensions = dimensions;
        this.datasets = datasets;
        // Datasets are registered by id, so a later helper with the same dataset id replaces the
        // earlier entry.
        datasets.forEach(DatasetServiceHelper.getInstance()::addDataSet);
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        // An offset of 0 returns the member itself, or null when no member has that number.
        return getMemberOffset(dimNumber, memberNumber, 0);
    }

    @Override
    public Member getMemberOffset(String dimNumber, String memberNumber, int offset) {
        // An unknown dimension number makes getDimension return null, and getAllMembers then
        // throws NullPointerException.
        List<Member> members = getDimension(dimNumber).getAllMembers();
        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).getNumber().equals(memberNumber)) {
                int index = i + offset;
                // With E01 to E04, E02 with offset -1 gives E01, while E01 with -1 and E04 with +1
                // both give null.
                return index < 0 || index >= members.size() ? null : members.get(index);
            }
        }
        return null;
    }

    @Override
    public Dimension getDimension(String number) {
        return dimensions.stream().filter(d -> d.getNumber().equals(number)).findFirst().orElse(null);
    }

    @Override
    public Dimension getDimension(Long id) {
        return dimensions.stream().filter(d -> d.getId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        // Unlike the dimension lookups, which return null, a missing dataset throws.
        Dataset dataset = datasets.stream().filter(d -> d.getId().equals(datasetId)).findFirst().orElseThrow(
                () -> new IllegalArgumentException("No dataset " + datasetId + " in model " + model.getNumber()));
        // Dimensions come back in the dataset's own order, and a number with no matching dimension
        // becomes a null entry.
        return dataset.getDimensionNums().stream().map(this::getDimension).collect(Collectors.toList());
    }

    @Override
    public String[] getDimensionNums(Long datasetId) {
        // A null entry from getDimensionList makes this throw NullPointerException.
        return getDimensionList(datasetId).stream().map(BaseCache::getNumber).toArray(String[]::new);
    }
}
