// Stand-in for the host MDX engine's calc of a = b.
package kd.epm.eb.algo.olap.mdx.calc.impl;

import java.util.Objects;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.BooleanCalc;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class EqualsCalc implements BooleanCalc {
    private final Calc left;
    private final Calc right;

    public EqualsCalc(Calc left, Calc right) {
        this.left = left;
        this.right = right;
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return Objects.equals(left.evaluate(evaluator), right.evaluate(evaluator));
    }

    @Override
    public Calc[] getCalcs() {
        return new Calc[]{left, right};
    }

    @Override
    public Type getType() {
        return null;
    }
}
