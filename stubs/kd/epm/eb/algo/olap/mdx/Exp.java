// Stand-in for an expression of the host MDX engine.
package kd.epm.eb.algo.olap.mdx;

public interface Exp {
    String toMdx();
}
