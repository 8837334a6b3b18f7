package kd.epm.eb.common.cache;

import java.util.List;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * A model's dimensions, members and datasets.
 */
public interface IModelCacheHelper {
    Model getModelobj();

    Member getMember(String dimNumber, Long viewId, String memberNumber);

    /**
     * The member offset places after (before, when negative) the given one in the dimension's
     * order, or null past either end.
     */
    Member getMemberOffset(String dimNumber, String memberNumber, int offset);

    Dimension getDimension(String number);

    Dimension getDimension(Long id);

    /**
     * The dataset's dimensions in the dataset's own order.
     */
    List<Dimension> getDimensionList(Long datasetId);

    /**
     * Numbers in the same order as getDimensionList.
     */
    String[] getDimensionNums(Long datasetId);
}
