/*
 * Works out where a binary formula node has values by combining its operands' analyzeRange
 * results, where null means an operand can't narrow the range. The constructor insists on a member
 * reference left of =, and analyzeRange maps the right side's range onto that reference's members.
 * Union and intersection copy member sets through MapUtils.mergeMap, so their results share no
 * sets with the operand ranges.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.MapUtils;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * An operator (= + - * /) with its two operands.
 */
public class BinaryExpr extends Expr {
    private final char operator;
    private final Expr left;
    private final Expr right;

    public BinaryExpr(char operator, Expr left, Expr right) {
        if (operator == '=' && !(left instanceof MemberExpr)) {
            throw new IllegalArgumentException("The left side of = must be a member reference");
        }
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public char getOperator() {
        return operator;
    }

    public Expr getRight() {
        return right;
    }

    /**
     * +,-: the union of both sides; *: the intersection, a null side leaving the other; /: the left
     * side; =: the right side written to the left reference's members.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        // For A1 = A2 * 1.1 + A3, the right side is analysed first, and its range then has Account
        // replaced by A1. A null or empty right range is returned unchanged without replacing.
        if (operator == '=') {
            Map<String, Set<String>> rightRange = right.analyzeRange(range, evaluator);
            return rightRange == null || rightRange.isEmpty() ? rightRange : ((MemberExpr) left).replace(rightRange);
        }
        Map<String, Set<String>> leftRange = left.analyzeRange(range, evaluator);
        // Division keeps only the left operand's range; the right side is never analysed, so its
        // cells are never read.
        if (operator == '/') {
            return leftRange;
        }
        Map<String, Set<String>> rightRange = right.analyzeRange(range, evaluator);
        if (operator == '*') {
            // A number operand gives null, so A2 * 1.1 takes A2's range as it is; if both sides
            // are null the result is null.
            return leftRange == null ? rightRange : rightRange == null ? leftRange : intersect(leftRange, rightRange);
        }
        // A null side, such as a number term in A2 + 5, makes the whole sum unable to narrow.
        if (leftRange == null || rightRange == null) {
            return null;
        }
        // For example, left {Entity=[E01]} and right {Entity=[E03]} give {Entity=[E01, E03]}.
        Map<String, Set<String>> union = new HashMap<>(range.size());
        MapUtils.mergeMap(leftRange, union);
        MapUtils.mergeMap(rightRange, union);
        return union;
    }

    private static Map<String, Set<String>> intersect(Map<String, Set<String>> leftRange, Map<String, Set<String>> rightRange) {
        Map<String, Set<String>> result = new HashMap<>(leftRange.size());
        MapUtils.mergeMap(leftRange, result);
        // A dimension on one side only keeps that side's members; a shared dimension keeps just
        // the members both sides hold.
        rightRange.forEach((dim, members) -> result.computeIfAbsent(dim, k -> new HashSet<>(members)).retainAll(members));
        // An empty side or an emptied dimension collapses to an empty map, the same no-data result
        // MemberExpr gives, so {Entity=[E01]} with {Entity=[E03]} becomes {}.
        boolean empty = leftRange.isEmpty() || rightRange.isEmpty() || result.values().stream().anyMatch(Set::isEmpty);
        return empty ? new HashMap<>(1) : result;
    }
}
