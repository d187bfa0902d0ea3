/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

public class SimpleFieldSearchConstants {
    private final String myFieldId;
    private final String myUrlParameter;
    public SimpleFieldSearchConstants(String fieldId, String urlParameter) { myFieldId = fieldId; myUrlParameter = urlParameter; }
    public String getFieldId() { return myFieldId; }
    public String getUrlParameter() { return myUrlParameter; }
}
