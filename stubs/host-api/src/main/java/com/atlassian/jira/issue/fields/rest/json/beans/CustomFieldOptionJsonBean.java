/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields.rest.json.beans;

/** An option of a field as the REST API gives it; a cascading option has its child. */
public class CustomFieldOptionJsonBean {
    private String id;
    private String value;
    private CustomFieldOptionJsonBean child;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public CustomFieldOptionJsonBean getChild() { return child; }
    public void setChild(CustomFieldOptionJsonBean child) { this.child = child; }
}
