/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

/** A list of values on the right of a clause, such as the ids of "in (1, 2, 3)". */
public class MultiValueOperand implements Operand {
    private final java.util.List<Operand> myValues = new java.util.ArrayList<>();

    public MultiValueOperand(java.util.List<Long> values) { for (Long v : values) myValues.add(new SingleValueOperand(v)); }

    public MultiValueOperand(String... values) { for (String v : values) myValues.add(new SingleValueOperand(v)); }

    /** The values, each a single-value operand. */
    public java.util.List<Operand> getValues() { return myValues; }
    public String getName() { return "MultiValueOperand"; }
    public String getDisplayString() { StringBuilder sb = new StringBuilder("("); for (int i = 0; i < myValues.size(); i++) { if (i > 0) sb.append(", "); SingleValueOperand v = (SingleValueOperand) myValues.get(i); sb.append(v.getLongValue() != null ? v.getLongValue() : v.getStringValue()); } return sb.append(")").toString(); }
    public <R> R accept(OperandVisitor<R> visitor) { return visitor.visit(this); }
}
