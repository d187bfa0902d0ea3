/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.query.clause;

public interface Clause {

    String getName();

    <R> R accept(ClauseVisitor<R> visitor);
}
