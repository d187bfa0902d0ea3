/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

/** A list of values on the right of a clause, such as the ids of "in (1, 2, 3)". */
public class MultiValueOperand implements Operand {
    private final java.util.List<?> myValues;

    public MultiValueOperand(java.util.List<Long> values) { myValues = new java.util.ArrayList<>(values); }

    public MultiValueOperand(String... values) { myValues = java.util.Arrays.asList(values); }

    public java.util.List<?> getValues() { return myValues; }
    public String getName() { return "MultiValueOperand"; }
    public String getDisplayString() { StringBuilder sb = new StringBuilder("("); for (int i = 0; i < myValues.size(); i++) { if (i > 0) sb.append(", "); sb.append(myValues.get(i)); } return sb.append(")").toString(); }
    public <R> R accept(OperandVisitor<R> visitor) { return visitor.visit(this); }
}
