/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.rest;

import com.atlassian.jira.issue.fields.rest.json.JsonData;

/** A field's value as the REST API gives it, and maybe its rendered form. */
public class FieldJsonRepresentation {
    private final JsonData myStandardData;
    private final JsonData myRenderedData;

    public FieldJsonRepresentation(JsonData standardData) {
        this(standardData, null);
    }

    public FieldJsonRepresentation(JsonData standardData, JsonData renderedData) {
        myStandardData = standardData;
        myRenderedData = renderedData;
    }

    public JsonData getStandardData() { return myStandardData; }
}
