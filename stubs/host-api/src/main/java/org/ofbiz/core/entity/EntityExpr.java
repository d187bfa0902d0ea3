/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

public class EntityExpr extends EntityCondition {
    private final String myField;
    private final EntityOperator myOperator;
    private final Object myValue;
    public EntityExpr(String field, EntityOperator operator, Object value) { myField = field; myOperator = operator; myValue = value; }
    public String getLhs() { return myField; }
    public EntityOperator getOperator() { return myOperator; }
    public Object getRhs() { return myValue; }
}
