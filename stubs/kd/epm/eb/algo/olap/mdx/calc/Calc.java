// Stand-in for a compiled expression of the host MDX engine.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.type.Type;

public interface Calc {
    Object evaluate(Evaluator evaluator) throws OlapException;

    Calc[] getCalcs();

    Type getType();
}
