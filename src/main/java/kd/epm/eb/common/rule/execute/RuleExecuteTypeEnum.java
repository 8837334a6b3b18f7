package kd.epm.eb.common.rule.execute;

/**
 * What set off a rule's execution.
 */
public enum RuleExecuteTypeEnum {
    // 依赖触发
    DEPEN("depen");

    private final String type;

    RuleExecuteTypeEnum(String type) {
        this.type = type;
    }

    /**
     * The plain string form, "depen" for DEPEN, is what callers pass as a source.
     */
    public String getType() {
        return type;
    }
}
