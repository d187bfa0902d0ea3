/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET, POST, PUT, DELETE;
}
