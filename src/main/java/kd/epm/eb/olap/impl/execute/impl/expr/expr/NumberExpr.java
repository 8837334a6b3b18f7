package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.impl.Evaluator;

public class NumberExpr extends Expr {
    /**
     * value plays no part in analyzeRange.
     */
    private final BigDecimal value;

    public NumberExpr(BigDecimal value) {
        this.value = value;
    }

    /**
     * A number has a value everywhere, so it can't narrow the range.
     */
    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> range, Evaluator evaluator) {
        return null;
    }
}
