/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package org.ofbiz.core.entity;

public class EntityExprList extends EntityCondition {
    private final java.util.List<? extends EntityExpr> myExprs;
    private final EntityOperator myOperator;
    public EntityExprList(java.util.List<? extends EntityExpr> exprs, EntityOperator operator) { myExprs = exprs; myOperator = operator; }
    public java.util.List<? extends EntityExpr> getExprs() { return myExprs; }
    public EntityOperator getOperator() { return myOperator; }
}
