/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

public class EntityConditionList extends EntityCondition {
    private final java.util.List<? extends EntityCondition> myConditions;
    private final EntityOperator myOperator;
    public EntityConditionList(java.util.List<? extends EntityCondition> conditions, EntityOperator operator) { myConditions = conditions; myOperator = operator; }
    public java.util.List<? extends EntityCondition> getConditions() { return myConditions; }
    public EntityOperator getOperator() { return myOperator; }
}
