/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.searchers.util;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.ChangedClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.WasClause;

/** Visits every clause under the one it is given; subclasses look at the terminal clauses. */
public class RecursiveClauseVisitor implements ClauseVisitor<Void> {
    public Void visit(AndClause andClause) {
        for (Clause c : andClause.getClauses()) c.accept(this);
        return null;
    }

    public Void visit(NotClause notClause) {
        notClause.getSubClause().accept(this);
        return null;
    }

    public Void visit(OrClause orClause) {
        for (Clause c : orClause.getClauses()) c.accept(this);
        return null;
    }

    public Void visit(TerminalClause clause) {
        return null;
    }

    public Void visit(WasClause clause) {
        return null;
    }

    public Void visit(ChangedClause clause) {
        return null;
    }
}
