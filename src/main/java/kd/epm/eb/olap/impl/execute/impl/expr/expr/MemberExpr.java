/*
 * Parses a bracketed reference into dimension-to-member pairs and narrows a range to the partition
 * members where that reference has cells. analyzeRange reads cells through the Evaluator, keyed by
 * the reference's own text, so equal references share one read per chunk.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * A member reference such as [Account.A3,Entity.E01]: the cells at these members.
 */
public class MemberExpr extends Expr {
    private final String key;
    private final Map<String, String> members = new LinkedHashMap<>();

    public MemberExpr(String key) {
        this.key = key;
        // The first and last characters are dropped unchecked, and each comma-separated item
        // splits at its first dot, so [Account.A3] gives Account=A3. An item with no dot, or one
        // starting with a dot, throws.
        for (String item : key.substring(1, key.length() - 1).split(",")) {
            int dot = item.indexOf('.');
            if (dot <= 0) {
                throw new IllegalArgumentException("Bad member reference " + key);
            }
            members.put(item.substring(0, dot).trim(), item.substring(dot + 1).trim());
        }
    }

    /**
     * The range with this reference's members in place of their dimensions.
     */
    public Map<String, Set<String>> replace(Map<String, Set<String>> range) {
        Map<String, Set<String>> replaced = new HashMap<>(range);
        members.forEach((dim, member) -> replaced.put(dim, Sets.newHashSet(member)));
        return replaced;
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        String partDimension = evaluator.getPartDimension();
        // The query swaps this reference's members into the range, so [Account.A2] over E01 to E04
        // reads A2's cells, keeping only each cell's partition-dimension member.
        Set<String> partMembers = evaluator.read(key, replace(range)).stream()
                .map(cell -> cell.get(partDimension)).collect(Collectors.toSet());
        if (partMembers.isEmpty()) {
            return new HashMap<>(1);
        }
        // 引用了分块维度时，各分块成员都读同一成员的数据
        if (members.containsKey(partDimension)) {
            return range;
        }
        Map<String, Set<String>> trimmed = new HashMap<>(range);
        trimmed.put(partDimension, partMembers);
        return trimmed;
    }
}
