/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.util.regex.Pattern;

/** Issue keys: a project key (a capital letter, then capitals, digits or underscores), a dash and a number. */
public class JiraKeyUtils {
  /**
   * The pattern is fixed in this stub, while the host checks keys against its configured project
   * key pattern.
   */
  private static final Pattern ISSUE_KEY = Pattern.compile("[A-Z][A-Z0-9_]*-[0-9]+");

  public static boolean validIssueKey(String key) {
    return key != null && ISSUE_KEY.matcher(key).matches();
  }

  /** The project key of an issue key (the part before its last dash), without checking the key; null when it has no dash. */
  public static String getFastProjectKeyFromIssueKey(String issueKey) {
    int dash = issueKey == null ? -1 : issueKey.lastIndexOf('-');
    return dash <= 0 ? null : issueKey.substring(0, dash);
  }
}
