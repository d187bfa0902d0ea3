/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api.application.jira;

import com.atlassian.applinks.api.ApplicationType;

public interface JiraApplicationType extends ApplicationType {
}
