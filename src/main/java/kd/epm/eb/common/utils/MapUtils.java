package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtils {

    /**
     * Adds each member set of from into a set of to's own, so to never shares from's sets.
     */
    public static void mergeMap(Map<String, Set<String>> from, Map<String, Set<String>> to) {
        // Members already in to are kept. A null set in from throws NullPointerException.
        from.forEach((dim, members) -> to.computeIfAbsent(dim, k -> new HashSet<>()).addAll(members));
    }

    /**
     * Gives each dimension the set of members found at its index in the rows.
     */
    public static Map<String, Set<String>> relRowToMap(List<String[]> rows, List<String> dims) {
        Map<String, Set<String>> map = new HashMap<>(dims.size());
        for (int index = 0; index < dims.size(); index++) {
            Set<String> members = map.computeIfAbsent(dims.get(index), k -> new HashSet<>());
            for (String[] row : rows) {
                // Rows E01,A1 / E02,A2 / E03,A1 with dims Entity,Account give Entity {E01,E02,E03}
                // and Account {A1,A2}. A row shorter than dims throws, and repeated dimension
                // names pool their members.
                members.add(row[index]);
            }
        }
        return map;
    }
}
