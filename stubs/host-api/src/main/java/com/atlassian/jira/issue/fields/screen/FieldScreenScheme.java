/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.Collection;

public class FieldScreenScheme {
    private final Collection<FieldScreenSchemeItem> items;

    public FieldScreenScheme(Collection<FieldScreenSchemeItem> items) {
        this.items = items;
    }

    public Collection<FieldScreenSchemeItem> getFieldScreenSchemeItems() {
        return items;
    }
}
