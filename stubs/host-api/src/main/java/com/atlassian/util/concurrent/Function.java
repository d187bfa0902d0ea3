/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.util.concurrent;

public interface Function<F, T> {
    T get(F input);
}
