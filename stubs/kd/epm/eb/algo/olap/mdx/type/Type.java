// Stand-in for a type of the host MDX engine.
package kd.epm.eb.algo.olap.mdx.type;

public interface Type {
}
