/*
 * The system dimensions, each carrying the number used as its key in ranges, cells and dataset
 * dimension lists.
 */
package kd.epm.eb.common.enums;

/**
 * The system dimensions of a model.
 */
public enum SysDimensionEnum {
    Entity("Entity"),
    Account("Account"),
    BudgetPeriod("BudgetPeriod");

    private final String number;

    SysDimensionEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
