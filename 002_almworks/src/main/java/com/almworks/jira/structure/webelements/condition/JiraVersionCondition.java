/*
 * Display condition that compares the running Jira version signature with a configured version
 * number. init reads the "condition" and "version" parameters once. shouldDisplaySafe then applies
 * the chosen comparison, and hides the element whenever either parameter was missing or invalid.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.PluginParseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraVersionCondition extends AbstractStructureCondition {
  private static final Logger logger = LoggerFactory.getLogger(JiraVersionCondition.class);
  /**
   * Maps each parameter code, such as "lessOrEqual", to its comparison. It is built once in the
   * static block and is read-only afterwards.
   */
  private static final Map<String, Condition> CONDITION_CODES;

  static {
    Map<String, Condition> map = new HashMap<String, Condition>();
    for (Condition op : Condition.values()) {
      map.put(op.code, op);
    }
    CONDITION_CODES = Collections.unmodifiableMap(map);
  }

  private Condition myCondition;
  private int myVersion = -1;

  @Override
  public void init(Map params) throws PluginParseException {
    super.init(params);
    final Object conditionCode = params.get("condition");
    myCondition = CONDITION_CODES.get(conditionCode);
    if (myCondition == null) {
      logger.warn("Invalid condition code: " + conditionCode);
    }
    final Object version = params.get("version");
    try {
      // String.valueOf turns a missing parameter into "null", which fails to parse and leaves -1
      // as the invalid marker. Negative numbers are rejected too.
      myVersion = Integer.parseInt(String.valueOf(version));
    } catch(NumberFormatException e) {
      myVersion = -1;
    }
    if (myVersion < 0)
      logger.warn("Invalid version signature: " + version);
  }

  @Override
  protected boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    // An unusable configuration hides the element. For example, condition "greaterThan" with
    // version 700 shows the element only when the signature exceeds 700.
    if (myCondition == null || myVersion < 0) {
      return false;
    }
    final int jiraVersion = Util.getJiraVersionSignature();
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
    }
    return false;
  }

  private static enum Condition {
    LT("lessThan"), LE("lessOrEqual"), GT("greaterThan"), GE("greaterOrEqual"), EQ("equalTo");

    final String code;

    private Condition(String code) {
      this.code = code;
    }
  }
}
