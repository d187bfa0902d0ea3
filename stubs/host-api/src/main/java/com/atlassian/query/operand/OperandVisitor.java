/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

/** Walks the operands of a clause. */
public interface OperandVisitor<R> {
    R visit(EmptyOperand empty);
    R visit(FunctionOperand function);
    R visit(MultiValueOperand multiValue);
    R visit(SingleValueOperand singleValueOperand);
}
