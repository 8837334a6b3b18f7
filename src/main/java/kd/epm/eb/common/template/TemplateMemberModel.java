/*
 * Holds a template's saved member relation as plain maps and lists: page and view members keyed by
 * dimension number, and one AreaMemberRel per area. Each area pairs its row and column members
 * with an optional row relation. In that relation, rowMemberRelDims names the dimensions, and each
 * row array lists one member per dimension in the same order. The constructors store the given
 * references as they are, so callers share the maps and lists they pass in.
 */
package kd.epm.eb.common.template;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The member relation saved for a template: its page and view members and its areas.
 */
public class TemplateMemberModel {
    private final Map<String, Set<String>> pageMember;
    private final Map<String, Set<String>> viewMember;
    private final List<AreaMemberRel> areaMemberRelList;

    public TemplateMemberModel(Map<String, Set<String>> pageMember, Map<String, Set<String>> viewMember,
                               List<AreaMemberRel> areaMemberRelList) {
        this.pageMember = pageMember;
        this.viewMember = viewMember;
        this.areaMemberRelList = areaMemberRelList;
    }

    public Map<String, Set<String>> getPageMember() {
        return pageMember;
    }

    public Map<String, Set<String>> getViewMember() {
        return viewMember;
    }

    public List<AreaMemberRel> getAreaMemberRelList() {
        return areaMemberRelList;
    }

    public static class AreaMemberRel {
        private final Map<String, Set<String>> rowColMember;
        // -1为非浮动区域
        private final Integer floatOnWhere;
        /**
         * This may be null, as in the example's floating area. When set, its size is the length
         * each row array needs for MapUtils.relRowToMap, which reads row[index] for every
         * dimension index.
         */
        private final List<String> rowMemberRelDims;
        // 行成员关系，每行按rowMemberRelDims的顺序
        private final List<String[]> rowMemberRelList;

        public AreaMemberRel(Map<String, Set<String>> rowColMember, Integer floatOnWhere,
                             List<String> rowMemberRelDims, List<String[]> rowMemberRelList) {
            this.rowColMember = rowColMember;
            this.floatOnWhere = floatOnWhere;
            this.rowMemberRelDims = rowMemberRelDims;
            this.rowMemberRelList = rowMemberRelList;
        }

        public Map<String, Set<String>> getRowColMember() {
            return rowColMember;
        }

        public Integer getFloatOnWhere() {
            return floatOnWhere;
        }

        public List<String> getRowMemberRelDims() {
            return rowMemberRelDims;
        }

        public List<String[]> getRowMemberRelList() {
            return rowMemberRelList;
        }
    }
}
