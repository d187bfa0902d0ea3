/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import java.util.Map;

/** The default parameters of the host's templates. */
public interface VelocityParamFactory {
    Map<String, Object> getDefaultVelocityParams();
    Map<String, Object> getDefaultVelocityParams(Map<String, Object> startingParams);
    Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext);
}
