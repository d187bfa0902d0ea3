/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Ids of the system fields. */
public final class IssueFieldConstants {
    public static final String PROJECT = "project";
    public static final String ISSUE_TYPE = "issuetype";
    public static final String SUMMARY = "summary";
    public static final String DESCRIPTION = "description";
    public static final String ENVIRONMENT = "environment";
    public static final String PRIORITY = "priority";
    public static final String RESOLUTION = "resolution";
    public static final String STATUS = "status";
    public static final String ASSIGNEE = "assignee";
    public static final String REPORTER = "reporter";
    public static final String CREATOR = "creator";
    public static final String LABELS = "labels";
    public static final String COMPONENTS = "components";
    public static final String AFFECTED_VERSIONS = "versions";
    public static final String FIX_FOR_VERSIONS = "fixVersions";
    public static final String DUE_DATE = "duedate";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    public static final String RESOLUTION_DATE = "resolutiondate";
    public static final String ISSUE_KEY = "issuekey";
    public static final String SECURITY = "security";
    public static final String TIMETRACKING = "timetracking";
    public static final String TIME_ORIGINAL_ESTIMATE = "timeoriginalestimate";
    public static final String TIME_ESTIMATE = "timeestimate";
    public static final String TIME_SPENT = "timespent";
    public static final String WORKRATIO = "workratio";
    public static final String VOTES = "votes";
    public static final String WATCHES = "watches";
    public static final String ATTACHMENT = "attachment";
    public static final String COMMENT = "comment";
    public static final String ISSUE_LINKS = "issuelinks";
    public static final String SUBTASKS = "subtasks";
    public static final String THUMBNAIL = "thumbnail";
    public static final String LAST_VIEWED = "lastViewed";

    private static final Map<String, String> LABELS_BY_ID = new LinkedHashMap<>();
    static {
        String[] ids = {PROJECT, ISSUE_TYPE, SUMMARY, DESCRIPTION, ENVIRONMENT, PRIORITY, RESOLUTION, STATUS, ASSIGNEE, REPORTER,
            CREATOR, LABELS, COMPONENTS, AFFECTED_VERSIONS, FIX_FOR_VERSIONS, DUE_DATE, CREATED, UPDATED, RESOLUTION_DATE,
            ISSUE_KEY, SECURITY, TIMETRACKING, VOTES, WATCHES};
        for (String id : ids) LABELS_BY_ID.put(id, "issue.field." + id.toLowerCase());
    }

    private IssueFieldConstants() {
    }

    /** System field ids to the i18n keys of their names. */
    public static Map<String, String> getFieldIdsToLabels() {
        return Collections.unmodifiableMap(LABELS_BY_ID);
    }
}
