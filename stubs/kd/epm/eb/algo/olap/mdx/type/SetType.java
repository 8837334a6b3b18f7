// Stand-in for the host MDX engine's set type.
package kd.epm.eb.algo.olap.mdx.type;

public class SetType implements Type {
    private final Type elementType;

    public SetType(Type elementType) {
        this.elementType = elementType;
    }

    public Type getElementType() {
        return elementType;
    }
}
