/*
 * Web fragment condition that compares the running Jira version signature from Util against the
 * "version" init parameter, using the operator named by the "condition" parameter. init parses
 * both parameters once, and an invalid value in either one makes the condition always false.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.plugin.PluginParseException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraVersionCondition extends AbstractStructureCondition {
  private static final Logger logger = LoggerFactory.getLogger(JiraVersionCondition.class);

  private static final Map<String, Condition> CONDITION_CODES;

  static {
    HashMap<String, Condition> map = new HashMap<String, Condition>();
    // Maps each operator's parameter code to its enum constant, so init can resolve "lessThan" and
    // the other codes with one lookup.
    for (Condition op : Condition.values())
      map.put(op.code, op);
    CONDITION_CODES = Collections.unmodifiableMap(map);
  }

  private Condition myCondition;
  private int myVersion = -1;

  @Override
  public void init(Map params) throws PluginParseException {
    super.init(params);

    Object conditionCode = params.get("condition");
    myCondition = CONDITION_CODES.get(conditionCode);
    if (myCondition == null)
      logger.warn("Invalid condition code: " + conditionCode);

    Object version = params.get("version");
    try {
      // A missing parameter becomes the string "null", which fails to parse and ends up as -1 like
      // any other bad or negative value.
      myVersion = Integer.parseInt(String.valueOf(version));
    } catch (NumberFormatException e) {
      myVersion = -1;
    }
    if (myVersion < 0)
      logger.warn("Invalid version signature: " + version);
  }

  @Override
  protected boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    // For example, with condition "greaterOrEqual" and version 700, a signature of 700 or above
    // passes and 650 fails.
    if (myCondition == null || myVersion < 0)
      return false;
    int jiraVersion = Util.getJiraVersionSignature();
    switch (myCondition) {
      case LT: return jiraVersion < myVersion;
      case LE: return jiraVersion <= myVersion;
      case GT: return jiraVersion > myVersion;
      case GE: return jiraVersion >= myVersion;
      case EQ: return jiraVersion == myVersion;
    }
    // This is reached only with no matching case, because the compiler does not treat a switch
    // over an enum as exhaustive.
    return false;
  }

  private static enum Condition {
    LT("lessThan"),
    LE("lessOrEqual"),
    GT("greaterThan"),
    GE("greaterOrEqual"),
    EQ("equalTo")
    ;
    final String code;

    Condition(String code) {
      this.code = code;
    }
  }
}
