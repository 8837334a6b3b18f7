// Stand-in for a compiled set expression of the host MDX engine.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IList;
import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface ListCalc extends Calc {
    IList evaluateList(Evaluator evaluator) throws OlapException;
}
