package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.PermissionRule;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureManager;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Small helpers shared by the older API classes: request parameters, permission rules, and strings for logs.
 * The debug strings never throw: a failed look-up leaves out the part that it was to add.
 */
public class StructureUtil extends com.almworks.jira.structure.api.util.StructureUtil {
  /**
   * Shared by all threads and used only by toDebugJson, which is why it is never configured after
   * creation.
   */
  private static final ObjectMapper DEBUG_MAPPER = new ObjectMapper();

  @SuppressWarnings("unchecked")
  public static Class<Map<String, Object>> mapType() {
    // The cast goes through Class<?> because Map.class cannot be cast straight to a parameterized
    // Class; the result is still the raw Map class.
    return (Class<Map<String, Object>>) (Class<?>) Map.class;
  }

  public static long nnl(@Nullable Long value) {
    // A missing value reads as 0.
    return value == null ? 0L : value;
  }

  /**
   * @return the first value of the request parameter (web parameters map a name to an array of values), or null
   */
  @Nullable
  public static String getSingleParameter(@Nullable Map params, @Nullable String name) {
    if (params == null || name == null)
      return null;
    Object value = params.get(name);
    // Form parameters come as arrays and JSON ones as lists; only the first element counts, and an
    // empty one gives null.
    if (value instanceof Object[]) {
      Object[] array = (Object[]) value;
      value = array.length == 0 ? null : array[0];
    } else if (value instanceof List) {
      List list = (List) value;
      value = list.isEmpty() ? null : list.get(0);
    }
    // Any other value is turned into text, so {"n": 5} gives "5".
    return value == null ? null : String.valueOf(value);
  }

  @Nullable
  public static Long getSingleParameterLong(@Nullable Map params, @Nullable String name) {
    String value = getSingleParameter(params, name);
    if (value == null)
      return null;
    try {
      // Trimmed first, so " 5 " reads as 5; text that is not a number, or does not fit a long,
      // gives null rather than an exception.
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  @Nullable
  public static Integer getSingleParameterInteger(@Nullable Map params, @Nullable String name) {
    String value = getSingleParameter(params, name);
    if (value == null)
      return null;
    try {
      // "3000000000" does not fit an int and so gives null.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Applies the rules in order, each one starting from the level that the previous ones gave.
   */
  @NotNull
  public static PermissionLevel applyPermissions(@Nullable List<PermissionRule> rules, @Nullable User user,
    @Nullable List<Object> callStack, @Nullable La<Long, List<PermissionRule>> resolver, @NotNull PermissionLevel pass)
  {
    // With no rules the level passed in is returned unchanged.
    if (rules == null)
      return pass;
    for (PermissionRule rule : rules) {
      // Order matters: each rule sees the level left by the ones before it.
      pass = rule.apply(user, pass, callStack, resolver);
    }
    return pass;
  }

  @Nullable
  public static String getDebugIssueKey(@Nullable Long issueId) {
    if (issueId == null)
      return null;
    // Any failure of the look-up leaves the key out instead of breaking the log line.
    try {
      MutableIssue issue = ComponentAccessor.getIssueManager().getIssueObject(issueId);
      return issue == null ? null : issue.getKey();
    } catch (Exception e) {
      return null;
    }
  }

  @NotNull
  public static String getDebugIssueString(@Nullable Long issueId) {
    if (issueId == null)
      return "null";
    String key = getDebugIssueKey(issueId);
    // Known key: "DEV-5(#10000)"; unknown or failed: "#10000".
    return key == null ? "#" + issueId : key + "(#" + issueId + ")";
  }

  @NotNull
  public static String getDebugIssueString(@Nullable Issue issue) {
    if (issue == null)
      return "null";
    // Uses the issue's own key and id, with no look-up.
    return issue.getKey() + "(#" + issue.getId() + ")";
  }

  @NotNull
  public static StringBuilder appendDebugStructureString(@NotNull StringBuilder sb, long structureId, @Nullable StructureManager manager) {
    sb.append('#').append(structureId);
    if (manager != null) {
      try {
        // If the structure cannot be read, only "#id" is written.
        Structure structure = manager.getStructure(structureId, null, null, false);
        sb.append(" (").append(structure.getName()).append(')');
      } catch (Exception ignored) {
      }
    }
    return sb;
  }

  @NotNull
  public static String getDebugStructureString(long structureId, @Nullable StructureManager manager) {
    return appendDebugStructureString(new StringBuilder(), structureId, manager).toString();
  }

  @Nullable
  public static String getUserNameByKey(@Nullable String userKey) {
    if (userKey == null)
      return null;
    ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
    // Null when no user has this key.
    return user == null ? null : user.getName();
  }

  @NotNull
  public static String toDebugJson(@Nullable Object object) {
    try {
      return DEBUG_MAPPER.writeValueAsString(object);
    } catch (Exception e) {
      // Falls back to toString when the object cannot be written as JSON.
      return String.valueOf(object);
    }
  }

  /**
   * Logs the problem as a warning; the stack trace is logged only when debug logging is on.
   */
  public static void warnExceptionIfDebug(@NotNull Logger logger, String message, @Nullable Throwable e) {
    // Without debug logging only the exception's toString is added to the message, with no stack
    // trace.
    if (logger.isDebugEnabled())
      logger.warn(message, e);
    else
      logger.warn(message + ": " + e);
  }
}
