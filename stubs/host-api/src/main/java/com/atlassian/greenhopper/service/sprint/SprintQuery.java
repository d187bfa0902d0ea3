/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.sprint;

public final class SprintQuery {
    private SprintQuery() {}
    /** A query that does not narrow the sprints down. */
    public static SprintQuery noQuery() { return new SprintQuery(); }
}
