// Stand-in for a member of the host MDX engine: a unique name, a value and numeric properties.
package kd.epm.eb.algo.olap;

import java.util.Map;

public class Member {
    private final String uniqueName;
    private final Number value;
    private final Map<String, Number> properties;

    public Member(String uniqueName, Number value, Map<String, Number> properties) {
        this.uniqueName = uniqueName;
        this.value = value;
        this.properties = properties;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public Number getValue() {
        return value;
    }

    public Number getProperty(String name) {
        return properties.get(name);
    }
}
