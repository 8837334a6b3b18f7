package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

/**
 * A node of a rule formula's expression tree.
 */
public abstract class Expr {

    /**
     * The part of range where this expression has a value, or null where it can't tell.
     */
    public abstract Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator);
}
