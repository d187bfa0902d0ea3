/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

/** A function of the host's utilities. */
public interface Function<I, O> {
    O get(I input);
}
