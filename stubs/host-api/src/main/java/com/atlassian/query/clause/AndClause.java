/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

import java.util.Collection;

public class AndClause extends MultiClause {
    public AndClause(Clause... clauses) {
        super(clauses);
    }

    public AndClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    public String getName() {
        return "AND";
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
