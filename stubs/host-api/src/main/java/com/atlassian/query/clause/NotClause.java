/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class NotClause implements Clause {
    private final Clause mySubClause;

    public NotClause(Clause subClause) {
        mySubClause = subClause;
    }

    public Clause getSubClause() {
        return mySubClause;
    }

    public String getName() {
        return "NOT";
    }

    public List<Clause> getClauses() {
        return Collections.singletonList(mySubClause);
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
