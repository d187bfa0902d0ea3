/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen.issuetype;

import java.util.Collection;

public class IssueTypeScreenScheme {
    private final Collection<IssueTypeScreenSchemeEntity> entities;

    public IssueTypeScreenScheme(Collection<IssueTypeScreenSchemeEntity> entities) {
        this.entities = entities;
    }

    public Collection<IssueTypeScreenSchemeEntity> getEntities() {
        return entities;
    }

    /** The scheme of the issue type, else the default one (the entity without an issue type). */
    public com.atlassian.jira.issue.fields.screen.FieldScreenScheme getEffectiveFieldScreenScheme(com.atlassian.jira.issue.issuetype.IssueType issueType) {
        IssueTypeScreenSchemeEntity fallback = null;
        for (IssueTypeScreenSchemeEntity e : entities) {
            if (e.getIssueTypeId() == null) fallback = e;
            else if (issueType != null && e.getIssueTypeId().equals(issueType.getId())) return e.getFieldScreenScheme();
        }
        return fallback == null ? null : fallback.getFieldScreenScheme();
    }
}
