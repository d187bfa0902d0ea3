/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public class FieldScreenTab {
    private final Long id;
    private final String name;
    private final int position;
    private final List<FieldScreenLayoutItem> items;

    public FieldScreenTab(Long id, String name, int position, List<FieldScreenLayoutItem> items) {
        this.id = id;
        this.name = name;
        this.position = position;
        this.items = items;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    public List<FieldScreenLayoutItem> getFieldScreenLayoutItems() {
        return items;
    }
}
