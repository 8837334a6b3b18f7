// Stand-in for the host MDX engine's base of set calcs: its sets hold members.
package kd.epm.eb.algo.olap.mdx.calc.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.SetType;
import kd.epm.eb.algo.olap.mdx.type.Type;

public abstract class AbstractListCalc implements ListCalc {
    protected final Exp exp;
    private final Calc[] calcs;

    protected AbstractListCalc(Exp exp, Calc[] calcs) {
        this.exp = exp;
        this.calcs = calcs;
    }

    @Override
    public Object evaluate(Evaluator evaluator) throws OlapException {
        return evaluateList(evaluator);
    }

    @Override
    public Calc[] getCalcs() {
        return calcs;
    }

    @Override
    public Type getType() {
        return new SetType(new MemberType());
    }
}
