/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

public class UpdateIssueRequest {
    public static Builder builder() { return new Builder(); }
    public static class Builder {
        public UpdateIssueRequest build() { return new UpdateIssueRequest(); }
    }
}
