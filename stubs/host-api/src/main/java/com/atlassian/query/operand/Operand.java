/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.operand;

public interface Operand {

    String getName();

    String getDisplayString();

    <R> R accept(OperandVisitor<R> visitor);
}
