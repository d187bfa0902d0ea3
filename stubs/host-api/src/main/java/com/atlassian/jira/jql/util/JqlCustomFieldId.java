/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.util;

public final class JqlCustomFieldId {
    private final long myId;
    public JqlCustomFieldId(long id) { myId = id; }
    public long getId() { return myId; }
    /** "cf[10001]" gives the id 10001; anything else gives null. */
    public static JqlCustomFieldId parseJqlCustomFieldId(String fieldName) {
        if (fieldName == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*cf\\s*\\[\\s*(\\d+)\\s*\\]\\s*", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(fieldName);
        return m.matches() ? new JqlCustomFieldId(Long.parseLong(m.group(1))) : null;
    }
}
