/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Clauses joined by one operator. */
public abstract class MultiClause implements Clause {
    private final List<Clause> myClauses;

    protected MultiClause(Collection<? extends Clause> clauses) {
        myClauses = Collections.unmodifiableList(new ArrayList<>(clauses));
    }

    protected MultiClause(Clause... clauses) {
        this(Arrays.asList(clauses));
    }

    public List<Clause> getClauses() {
        return myClauses;
    }
}
