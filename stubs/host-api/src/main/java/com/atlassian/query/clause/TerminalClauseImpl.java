/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

public class TerminalClauseImpl implements TerminalClause {
    private final String myName;
    private final com.atlassian.query.operator.Operator myOperator;
    private final com.atlassian.query.operand.Operand myOperand;
    private final io.atlassian.fugue.Option<Property> myProperty;
    public TerminalClauseImpl(String name, com.atlassian.query.operator.Operator operator, com.atlassian.query.operand.Operand operand, io.atlassian.fugue.Option<Property> property) { myName = name; myOperator = operator; myOperand = operand; myProperty = property; }
    public TerminalClauseImpl(String name, com.atlassian.query.operator.Operator operator, com.atlassian.query.operand.Operand operand) { this(name, operator, operand, io.atlassian.fugue.Option.none()); }
    public String getName() { return myName; }
    public <R> R accept(ClauseVisitor<R> visitor) { return visitor.visit(this); }
    public com.atlassian.query.operator.Operator getOperator() { return myOperator; }
    public com.atlassian.query.operand.Operand getOperand() { return myOperand; }
    public io.atlassian.fugue.Option<Property> getProperty() { return myProperty; }
}
