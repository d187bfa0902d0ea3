/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.web.action.admin;

/** Published when the host's general configuration (default locale among it) has been changed. */
public class GeneralConfigurationUpdatedEvent {
}
