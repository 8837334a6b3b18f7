// Stand-in for the host MDX engine's member type.
package kd.epm.eb.algo.olap.mdx.type;

public class MemberType implements Type {
}
