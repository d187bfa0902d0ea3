/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.velocity;

/** The host's template engine; the project reaches into its engine by reflection only. */
public interface VelocityManager {
}
