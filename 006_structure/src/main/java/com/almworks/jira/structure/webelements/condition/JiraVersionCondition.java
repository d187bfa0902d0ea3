/*
 * Decides whether a web element is shown by comparing the running Jira version signature with a
 * configured version. init reads the "condition" operator code and the "version" number from the
 * plugin parameters and stores them in fields. shouldDisplay later applies that operator to the
 * two numbers. If either parameter is invalid, init logs a warning and shouldDisplay returns
 * false.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.util.Util;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.QueryParams;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.plugin.webresource.url.UrlBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraVersionCondition implements UrlReadingCondition {
  private static final Logger logger = LoggerFactory.getLogger(JiraVersionCondition.class);
  /**
   * Maps each operator code, such as "lessOrEqual", to its enum constant; the static block fills
   * it once and then wraps it as unmodifiable.
   */
  private static final Map<String, Condition> CONDITION_CODES;
  private Condition myCondition;
  private int myVersion = -1;

  static {
    Map<String, Condition> map = new HashMap<>();
    for (Condition op : Condition.values()) {
      map.put(op.code, op);
    }
    CONDITION_CODES = Collections.unmodifiableMap(map);
  }

  private enum Condition {
    LT("lessThan"), LE("lessOrEqual"), GT("greaterThan"), GE("greaterOrEqual"), EQ("equalTo");
    final String code;

    Condition(String code) {
      this.code = code;
    }
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
    String conditionCode = params.get("condition");
    myCondition = CONDITION_CODES.get(conditionCode);
    if (myCondition == null)
      logger.warn("Invalid condition code: " + conditionCode);
    String version = params.get("version");
    try {
      // Integer.parseInt also throws NumberFormatException on null, so a missing "version"
      // parameter ends as -1 too.
      myVersion = Integer.parseInt(version);
    } catch (NumberFormatException e) {
      myVersion = -1;
    }
    if (myVersion < 0)
      logger.warn("Invalid version signature: " + version);
  }

  @Override
  public boolean shouldDisplay(QueryParams params) {
    // Invalid parameters hide the element instead of throwing; for example, version "abc" leaves
    // -1 here.
    if (myCondition == null || myVersion < 0)
      return false;
    // Example: with GE and version 700, the element shows for signatures 700 and above.
    int jiraVersion = Util.getJiraVersionSignature();
    switch (myCondition) {
    case LT:
      return jiraVersion < myVersion;
    case LE:
      return jiraVersion <= myVersion;
    case GT:
      return jiraVersion > myVersion;
    case GE:
      return jiraVersion >= myVersion;
    case EQ:
      return jiraVersion == myVersion;
    default:
      return false;
    }
  }

  @Override
  public void addToUrl(UrlBuilder urlBuilder) {
  }
}
