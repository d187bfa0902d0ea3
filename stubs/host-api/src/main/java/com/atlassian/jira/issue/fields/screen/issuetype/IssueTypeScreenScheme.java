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
}
