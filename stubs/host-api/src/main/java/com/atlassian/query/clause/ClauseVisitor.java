/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

/** Walks the clauses of a query. */
public interface ClauseVisitor<R> {
    R visit(AndClause andClause);
    R visit(NotClause notClause);
    R visit(OrClause orClause);
    R visit(TerminalClause clause);
    R visit(WasClause clause);
    R visit(ChangedClause clause);
}
