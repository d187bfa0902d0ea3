/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.rest.json;

/** A value as the REST API gives it. */
public class JsonData {
    private final Object myData;

    public JsonData(Object data) {
        myData = data;
    }

    public Object getData() {
        return myData;
    }

    public boolean isNull() {
        return myData == null;
    }

    public String asString() {
    return myData == null ? null : myData.toString();
    }
}
