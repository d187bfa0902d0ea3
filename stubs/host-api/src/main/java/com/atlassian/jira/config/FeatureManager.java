/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;

/** The host's feature flags (dark features), site-wide and per user. */
public interface FeatureManager {
    boolean isEnabled(String featureKey);

    boolean isEnabledForUser(ApplicationUser user, String featureKey);
}
