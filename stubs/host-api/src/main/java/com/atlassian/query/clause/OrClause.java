/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

import java.util.Collection;

public class OrClause extends MultiClause {
    public OrClause(Clause... clauses) {
        super(clauses);
    }

    public OrClause(Collection<? extends Clause> clauses) {
        super(clauses);
    }

    public String getName() {
        return "OR";
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
