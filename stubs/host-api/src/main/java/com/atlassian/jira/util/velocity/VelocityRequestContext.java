/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.velocity;

public interface VelocityRequestContext {
    String getBaseUrl();
    String getCanonicalBaseUrl();
}
