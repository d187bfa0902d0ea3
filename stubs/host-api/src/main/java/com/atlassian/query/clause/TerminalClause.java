/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

public interface TerminalClause extends Clause {

    com.atlassian.query.operand.Operand getOperand();

    com.atlassian.query.operator.Operator getOperator();
}
