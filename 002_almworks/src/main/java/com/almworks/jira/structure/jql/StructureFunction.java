/*
 * Implements a JQL function that yields the issues of a structure's forest, optionally cut down to
 * the subtree under one root issue. With no arguments it uses the default structure. One argument
 * is a structure id or name, or a root issue in the default structure. Two arguments are a
 * structure and a root. validateParameters turns the arguments into an ExecutionParameters object,
 * which validate, sanitiseOperand and getValues each use. validate collects the error messages,
 * sanitiseOperand rewrites an operand that does not resolve, and getValues returns the matching
 * issue ids.
 */
package com.almworks.jira.structure.jql;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.plugin.jql.function.ClauseSanitisingJqlFunction;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.util.NotNull;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class StructureFunction extends AbstractJqlFunction implements ClauseSanitisingJqlFunction {
  private final StructureManager myStructureManager;
  private final StructurePluginHelper myHelper;

  public StructureFunction(StructureManager structureManager, StructurePluginHelper helper) {
    myStructureManager = structureManager;
    myHelper = helper;
  }

  /**
   * Zero to two arguments are accepted; validateParameters reports any larger count as an error.
   */
  public int getMinimumNumberOfExpectedArguments() {
    return 0;
  }

  public JiraDataType getDataType() {
    return JiraDataTypes.ISSUE;
  }

  /**
   * Messages are collected only here; the other callers pass null, so the setters skip adding
   * messages.
   */
  public MessageSet validate(User user, @NotNull FunctionOperand operand, @NotNull TerminalClause terminalClause) {
    MessageSet messages = new MessageSetImpl();
    validateParameters(operand, messages, user, false);
    return messages;
  }

  /**
   * A valid operand is returned unchanged. Otherwise its arguments are replaced with the resolved
   * numeric structure id, so a structure name becomes an id such as 42.
   */
  public FunctionOperand sanitiseOperand(User searcher, @NotNull FunctionOperand operand) {
    ExecutionParameters parameters = validateParameters(operand, null, searcher, false);
    if (parameters.isValid())
      return operand;

    List<String> args = new ArrayList<String>(2);
    args.add(Long.toString(parameters.getStructureId()));
    long rootId = parameters.getRootId();
    // The root id is kept whenever it is nonzero, including -1 when no issue was found for the
    // root argument.
    if (rootId != 0L)
      args.add(Long.toString(rootId));
    return new FunctionOperand(operand.getName(), args);
  }

  /**
   * Resolves the parameters, loads the forest, slices out the root's subtree if one is given, then
   * filters the ids through the helper. Every failure along the way returns an empty list rather
   * than throwing.
   */
  public List<QueryLiteral> getValues(@NotNull QueryCreationContext context, @NotNull FunctionOperand operand,
    @NotNull TerminalClause terminalClause)
  {
    boolean securityOverriden = context.isSecurityOverriden();
    User user = context.getQueryUser();
    ExecutionParameters p = validateParameters(operand, null, user, securityOverriden);
    if (!p.isValid())
      return Collections.emptyList();

    Forest forest = null;
    try {
      forest = myStructureManager.getForest(p.getStructureId(), user, securityOverriden);
    } catch (StructureException e) {
      // ignore
    }
    if (forest == null)
      return Collections.emptyList();
    LongList issues = forest.getIssues();
    // The slice begins at the root's own position and runs to getSubtreeEnd. A root that is absent
    // from the forest yields no issues.
    if (p.getRootId() > 0) {
      int from = forest.indexOf(p.getRootId());
      if (from < 0)
        return Collections.emptyList();
      int to = forest.getSubtreeEnd(from);
      issues = issues.subList(from, to);
    }
    LongArray allowedIssues = new LongArray();
    try {
      // Only the ids that the helper copies into allowedIssues become literals; the scope query
      // and the security flag are passed through unchanged.
      myHelper.matchIssues(issues, user, myHelper.getConfigurationScopeQuery(), true, securityOverriden, allowedIssues);
      ArrayList<QueryLiteral> r = new ArrayList<QueryLiteral>(allowedIssues.size());
      for (int i = 0; i < allowedIssues.size(); i++) {
        r.add(new QueryLiteral(operand, allowedIssues.get(i)));
      }
      return r;
    } catch (SearchException e) {
      return Collections.emptyList();
    }
  }

  private ExecutionParameters validateParameters(FunctionOperand operand, MessageSet messages, User user,
    boolean securityOverridden)
  {
    // When security is overridden, the availability check for the user is skipped.
    boolean structureEnabled = securityOverridden || myHelper.isStructureAvailableToUser(user);
    if (!structureEnabled && messages != null) {
      messages.addErrorMessage(getI18n().getText("s.jql.error.structure-unavailable"));
      // Nulling messages after the first error suppresses every later message. The structure check
      // still forces the result invalid further down.
      messages = null;
    }
    ExecutionParameters r = new ExecutionParameters();
    List<String> args = operand.getArgs();
    switch (args.size()) {
    case 0:
      setParameters(r, null, null, messages, user, securityOverridden);
      break;

    case 1:
      String arg0 = args.get(0);
      // arg0 could be a key or a structure name
      boolean couldBeKey = isValidKey(arg0);
      setParameters(r, arg0, null, couldBeKey ? null : messages, user, securityOverridden);
      // Fallback: the same text is treated as a root issue in the default structure. If that also
      // fails, a single bad-argument error is reported instead of the silenced ones.
      if (couldBeKey && !r.isValid()) {
        ExecutionParameters r2 = new ExecutionParameters();
        setParameters(r2, null, arg0, null, user, securityOverridden);
        if (r2.isValid())
          r = r2;
        else if (messages != null)
          messages.addErrorMessage(getI18n().getText("s.jql.error.bad-argument", arg0));
      }
      break;

    case 2:
      setParameters(r, args.get(0), args.get(1), messages, user, securityOverridden);
      break;

    default:
      if (messages != null)
        messages.addErrorMessage(getI18n().getText("s.jql.error.bad-number-of-arguments", operand.getName()));
    }
    if (!structureEnabled)
      r.setInvalid();
    return r;
  }

  private void setParameters(ExecutionParameters p, String structure, String root, MessageSet messages,
    User user, boolean securityOverridden)
  {
    if (structure == null)
      setDefaultStructure(p, messages, user, securityOverridden);
    else
      setStructure(p, structure, messages, user, securityOverridden);
    if (root != null)
      setIssue(p, root, messages, user, securityOverridden);
  }

  private static boolean isValidKey(String arg0) {
    String arg0trim = Util.nn(arg0).trim();
    // Lowercase keys are also accepted by upper-casing them under Locale.US, which keeps the
    // result independent of the default locale.
    return JiraKeyUtils.validIssueKey(arg0trim) || JiraKeyUtils.validIssueKey(arg0trim.toUpperCase(Locale.US));
  }

  private void setIssue(ExecutionParameters p, String key, MessageSet messages, User user, boolean securityOverridden) {
    key = Util.nn(key).trim();
    long id = Util.lv(key, -1L);
    // An id of zero returns early and leaves the root at zero, which the validity rule treats as
    // "no root".
    if (id == 0)
      return; // root to empty = same as no root

    Issue issue;
    // A positive id is looked up directly. Anything else is treated as an issue key, upper-cased
    // when only that form is valid.
    if (id > 0) {
      issue = myHelper.getIssueManager().getIssueObject(id);
    } else {
      if (!JiraKeyUtils.validIssueKey(key)) {
        String upper = key.toUpperCase(Locale.US);
        if (JiraKeyUtils.validIssueKey(upper))
          key = upper;
      }
      issue = myHelper.getIssueManager().getIssueObject(key);
    }
    if (issue == null) {
      if (messages != null)
        messages.addErrorMessage(getI18n().getText("s.jql.error.issue-not-found", key));
      // A root of -1 fails the rootId >= 0 rule in isValid without an explicit setInvalid call.
      p.setRootId(-1);
      return;
    }
    p
      .setRootId(Util.nn(issue.getId(), -1L));
    // The root id is recorded before the permission check. If browsing is denied, the message is
    // the same not-found text used for a missing issue.
    if (!securityOverridden) {
      if (!myHelper.getPermissionManager().hasPermission(Permissions.BROWSE, issue, user)) {
        if (messages != null)
          messages.addErrorMessage(getI18n().getText("s.jql.error.issue-not-found", key));
        p.setInvalid();
        return;
      }
    }
    Project project = issue.getProjectObject();
    // An issue from a project that is not enabled in the configuration also invalidates the
    // parameters. "?" is shown when the issue has no project.
    if (!myHelper.getConfiguration().isProjectEnabled(project)) {
      if (messages != null)
        messages.addErrorMessage(
          getI18n().getText("s.jql.error.issue-bad-project", key, project == null ? "?" : project.getKey()));
      p.setInvalid();
    }
  }

  private void setStructure(ExecutionParameters p, String name, MessageSet messages, User user, boolean securityOverridden)
  {
    name = Util.nn(name);
    long id = Util.lv(name.trim(), -1L);
    // A nonnegative numeric value is treated as an id. Zero is stored but can never pass isValid,
    // which requires an id above zero.
    if (id >= 0) {
      p.setStructureId(id);
      if (!isStructureIdValid(id, user, securityOverridden)) {
        if (messages != null)
          messages.addErrorMessage(getI18n().getText("s.jql.error.bad-structure-id", id));
        p.setInvalid();
      }
      return;
    }
    List<Structure> matches = myStructureManager.getStructuresByName(name, user, PermissionLevel.VIEW, securityOverridden);
    // Only a unique visible name resolves. When there are several matches or none, the structure
    // id stays 0, so the parameters are invalid even without setInvalid.
    if (matches.size() == 1) {
      p.setStructureId(Util.nn(matches.get(0).getId(), 0L));
      return;
    } else if (matches.size() > 1) {
      if (messages != null)
        messages.addErrorMessage(getI18n().getText("s.jql.error.too-many-structures", name));
    } else {
      if (messages != null)
        messages.addErrorMessage(getI18n().getText("s.jql.error.unknown-structure", name));
      // When the name is not visible to the user, it is looked up again ignoring security. A match
      // records its id but is marked invalid, so sanitiseOperand can write that id in place of the
      // name.
      if (!securityOverridden) {
        matches = myStructureManager.getStructuresByName(name, null, PermissionLevel.VIEW, true);
        if (matches.size() > 0) {
          p.setStructureId(Util.nn(matches.get(0).getId(), 0L));
          p.setInvalid();
        }
      }
    }
  }

  private void setDefaultStructure(ExecutionParameters p, MessageSet messages, User user, boolean securityOverridden) {
    // The default structure comes from the plugin configuration and must still be viewable by the
    // user unless security is overridden.
    long defaultStructure = myHelper.getConfiguration().getDefaultStructureId(null);
    p.setStructureId(defaultStructure);
    if (!isStructureIdValid(defaultStructure, user, securityOverridden)) {
      if (messages != null)
        messages.addErrorMessage(getI18n().getText("s.jql.error.no-default-structure"));
      p.setInvalid();
    }
  }

  private boolean isStructureIdValid(long sid, User user, boolean securityOverridden) {
    return myStructureManager.isAccessible(sid, user, PermissionLevel.VIEW, securityOverridden);
  }

  /**
   * Mutable result of argument resolution. The defaults of 0 mean no structure and no root.
   */
  private static class ExecutionParameters {
    private long myStructureId = 0;
    private long myRootId = 0;
    private boolean myValid = true;

    public long getStructureId() {
      return myStructureId;
    }

    public long getRootId() {
      return myRootId;
    }

    public void setStructureId(long structureId) {
      myStructureId = structureId;
    }

    public void setRootId(long rootId) {
      myRootId = rootId;
    }

    public void setInvalid() {
      myValid = false;
    }

    /**
     * Validity needs no explicit invalidation, a positive structure id, and a root that is zero or
     * a real issue id.
     */
    boolean isValid() {
      return myValid && myStructureId > 0 && myRootId >= 0;
    }
  }
}
