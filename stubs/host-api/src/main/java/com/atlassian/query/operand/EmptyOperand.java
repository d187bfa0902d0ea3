/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

/** The EMPTY operand. */
public final class EmptyOperand implements Operand {
    public static final String OPERAND_NAME = "EMPTY";
    public static final EmptyOperand EMPTY = new EmptyOperand();

    public String getName() {
        return OPERAND_NAME;
    }

    public String getDisplayString() {
        return OPERAND_NAME;
    }

    public <R> R accept(OperandVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
