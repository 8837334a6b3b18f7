// Stand-in for the host MDX engine's calc of m.Properties("X"): -1 when the member lacks X.
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.type.Type;

public class PropertyCalc implements Calc {
    // null: the evaluator's current member
    private final Member member;
    private final String property;

    public PropertyCalc(Member member, String property) {
        this.member = member;
        this.property = property;
    }

    @Override
    public Object evaluate(Evaluator evaluator) {
        Number value = (member == null ? evaluator.getContext() : member).getProperty(property);
        return value == null ? -1 : value;
    }

    @Override
    public Calc[] getCalcs() {
        return new Calc[0];
    }

    @Override
    public Type getType() {
        return null;
    }
}
