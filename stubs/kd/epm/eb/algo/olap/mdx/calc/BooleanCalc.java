// Stand-in for a compiled condition of the host MDX engine.
package kd.epm.eb.algo.olap.mdx.calc;

public interface BooleanCalc extends Calc {
}
