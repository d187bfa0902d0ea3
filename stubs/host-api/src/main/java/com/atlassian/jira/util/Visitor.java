/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

/** Sees the items of a collection one by one. */
public interface Visitor<T> {
    void visit(T element);
}
