/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

/** One field's change in an issue's history. */
public class ChangeItemBean {
    public static final String STATIC_FIELD = "jira";
    public static final String CUSTOM_FIELD = "custom";

    private final String myFieldType;
    private final String myField;
    private final String myFrom;
    private final String myFromString;
    private final String myTo;
    private final String myToString;
    private final Timestamp myCreated;

    public ChangeItemBean(String fieldType, String field, String from, String fromString, String to, String toString, Timestamp created) {
        myFieldType = fieldType;
        myField = field;
        myFrom = from;
        myFromString = fromString;
        myTo = to;
        myToString = toString;
        myCreated = created;
    }

    public String getFieldType() { return myFieldType; }
    public String getField() { return myField; }
    public String getFrom() { return myFrom; }
    public String getFromString() { return myFromString; }
    public String getTo() { return myTo; }
    public String getToString() { return myToString; }
    public Timestamp getCreated() { return myCreated; }
}
