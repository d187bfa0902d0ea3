/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.screen;

import java.util.List;

public class FieldScreen {
    private final Long id;
    private final String name;
    private final List<FieldScreenTab> tabs;

    public FieldScreen(Long id, String name, List<FieldScreenTab> tabs) {
        this.id = id;
        this.name = name;
        this.tabs = tabs;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<FieldScreenTab> getTabs() {
        return tabs;
    }

    /** Whether a tab of the screen holds the field. */
    public boolean containsField(String fieldId) {
        for (FieldScreenTab tab : tabs)
            for (FieldScreenLayoutItem item : tab.getFieldScreenLayoutItems())
                if (item.getFieldId().equals(fieldId)) return true;
        return false;
    }
}
