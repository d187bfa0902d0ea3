/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

/** The system fields' ids and the URL parameters of their inputs. */
public final class SystemSearchConstants {
    private SystemSearchConstants() {}
    private static SimpleFieldSearchConstants of(String fieldId) { return new SimpleFieldSearchConstants(fieldId, fieldId); }
    public static SimpleFieldSearchConstants forProject() { return new SimpleFieldSearchConstants("project", "pid"); }
    public static SimpleFieldSearchConstants forAssignee() { return of("assignee"); }
    public static SimpleFieldSearchConstants forIssueType() { return of("issuetype"); }
    public static SimpleFieldSearchConstants forSummary() { return of("summary"); }
    public static SimpleFieldSearchConstants forReporter() { return of("reporter"); }
    /**
     * The clause name is "versions" here, unlike Jira's "affectedVersion"; fix versions and
     * components likewise differ.
     */
    public static SimpleFieldSearchConstants forAffectedVersion() { return of("versions"); }
    public static SimpleFieldSearchConstants forFixForVersion() { return of("fixVersions"); }
    public static SimpleFieldSearchConstants forComments() { return of("comment"); }
    public static SimpleFieldSearchConstants forComponent() { return of("components"); }
    public static SimpleFieldSearchConstants forDueDate() { return of("duedate"); }
    public static SimpleFieldSearchConstants forEnvironment() { return of("environment"); }
    public static SimpleFieldSearchConstants forTimeSpent() { return of("timespent"); }
    public static SimpleFieldSearchConstants forPriority() { return of("priority"); }
    public static SimpleFieldSearchConstants forResolutionDate() { return of("resolutiondate"); }
    public static SimpleFieldSearchConstants forResolution() { return of("resolution"); }
    public static SimpleFieldSearchConstants forStatus() { return of("status"); }

    public static SimpleFieldSearchConstants forDescription() { return of("description"); }

    public static SimpleFieldSearchConstants forLabels() { return of("labels"); }

    public static SavedFilterSearchConstants forSavedFilter() { return SavedFilterSearchConstants.getInstance(); }
}
