/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

public class EntityOperator {
    public static final EntityOperator EQUALS = new EntityOperator("=");
    public static final EntityOperator IN = new EntityOperator("IN");
    public static final EntityOperator AND = new EntityOperator("AND");
    public static final EntityOperator OR = new EntityOperator("OR");
    private final String myCode;
    public EntityOperator(String code) { myCode = code; }
    public String getCode() { return myCode; }
}
