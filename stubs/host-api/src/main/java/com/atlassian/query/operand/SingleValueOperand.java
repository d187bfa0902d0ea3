/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

/** One value on the right of a clause, a number or a text. */
public class SingleValueOperand implements Operand {
    private final Long myLongValue;
    private final String myStringValue;

    public SingleValueOperand(Long longValue) { myLongValue = longValue; myStringValue = null; }

    public SingleValueOperand(String stringValue) { myLongValue = null; myStringValue = stringValue; }

    public Long getLongValue() { return myLongValue; }
    public String getName() { return "SingleValueOperand"; }
    public String getDisplayString() { return myLongValue != null ? myLongValue.toString() : "\"" + myStringValue + "\""; }
    public <R> R accept(OperandVisitor<R> visitor) { return visitor.visit(this); }

    public String getStringValue() { return myStringValue; }
}
