package kd.epm.eb.olap.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.lang3.tuple.Triple;

public class PageUtil {

    /**
     * A range with no row relation is one page: the range, no relation dimensions and null rows.
     */
    public static Triple<Map<String, Set<String>>, List<String>, List<String[]>> getOlapRelationPage(
            Map<String, Set<String>> memberMap, RuleDto rule, IModelCacheHelper modelCache, int page) {
        // rule, modelCache and page are not read: every page gives this same range, and the rows
        // are null, not empty.
        return Triple.of(memberMap, new ArrayList<>(), null);
    }
}
