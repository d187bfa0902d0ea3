/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen.issuetype;

import com.atlassian.jira.issue.fields.screen.FieldScreenScheme;

public class IssueTypeScreenSchemeEntity {
    private final String issueTypeId;
    private final FieldScreenScheme fieldScreenScheme;

    /** @param issueTypeId null for the default entity of the scheme */
    public IssueTypeScreenSchemeEntity(String issueTypeId, FieldScreenScheme fieldScreenScheme) {
        this.issueTypeId = issueTypeId;
        this.fieldScreenScheme = fieldScreenScheme;
    }

    public String getIssueTypeId() {
        return issueTypeId;
    }

    public FieldScreenScheme getFieldScreenScheme() {
        return fieldScreenScheme;
    }
}
