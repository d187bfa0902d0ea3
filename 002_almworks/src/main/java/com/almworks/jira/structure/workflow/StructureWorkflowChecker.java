/*
 * Implements a Jira workflow condition and validator that checks whether the transitioning issue
 * appears in a chosen structure and whether its row passes a configured structure query. Both
 * entry points go through passesSafe and passes, which switch to the caller and then to a run-as
 * user (the project lead or a configured user key). They then load the structure and its latest
 * forest, parse and validate the query, and scan the forest for the issue's rows. The doThrow flag
 * splits the modes: as a validator, failures raise InvalidInputException with a localized reason
 * built by thr; as a condition, they just return false. Condition runs also time themselves and
 * report slow runs to statistics.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.query.StructureQueryConstraintRegistry;
import com.almworks.jira.structure.query.StructureQueryImpl;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.InvalidInputException;
import com.opensymphony.workflow.Validator;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as both the transition condition (passesCondition) and the validator (validate), sharing
 * every check between them.
 */
public class StructureWorkflowChecker extends AbstractJiraCondition implements Validator {
  private static final Logger log = LoggerFactory.getLogger(StructureWorkflowChecker.class);

  /**
   * Results of checkIssue: NOT_FOUND when no row holds the issue, MATCHES when at least one of its
   * rows passes the query, NOT_MATCHES when rows exist but none passes.
   */
  private static final int NOT_FOUND = 0;
  private static final int MATCHES = 1;
  private static final int NOT_MATCHES = 2;

  private final StructureManager myStructureManager;
  private final ForestService myForestService;
  private final StructurePluginHelper myHelper;
  private final StructureQueryParser myQueryParser;
  private final RowManager myRowManager;
  private final StructureStatisticsManager myStatisticsManager;
  /**
   * Query services without statistics, used here only by logCondition to detect JQL in the
   * arguments of slow runs.
   */
  private final StructureQueryImpl.Services myServices;

  @SuppressWarnings("unused")
  public StructureWorkflowChecker(
    StructureManager structureManager, ForestService forestService, StructurePluginHelper helper, StructureQueryParser queryParser,
    RowManager rowManager, StructureStatisticsManager statisticsManager, StructureQueryConstraintRegistry constraintRegistry)
  {
    myStructureManager = structureManager;
    myForestService = forestService;
    myHelper = helper;
    myQueryParser = queryParser;
    myRowManager = rowManager;
    myStatisticsManager = statisticsManager;

    // The constraint registry is used only to build these services and is not kept otherwise.
    myServices = StructureQueryImpl.Services.withoutStatistics(helper, rowManager, constraintRegistry);
  }

  /**
   * Runs with doThrow set, so every failing path throws before returning; a value that reaches the
   * assert is therefore true.
   */
  public void validate(Map transientVars, Map args, PropertySet ps) throws InvalidInputException {
    boolean passed = passesSafe(transientVars, args, true);
    assert passed;
  }

  /**
   * Runs without doThrow, so an InvalidInputException is not expected here; if one appears it is
   * logged and counted as a failure.
   */
  public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
    long t0 = System.nanoTime();

    boolean passed;
    try {
      passed = passesSafe(transientVars, args, false);
    } catch (InvalidInputException e) {
      log.error("method passesCondition() unexpectedly threw an exception. Args: {}", args, e);
      assert false;
      passed = false;
    }

    // Nanoseconds to whole milliseconds, e.g. 1_500_000_000 ns becomes 1500 ms, which logCondition
    // compares against its thresholds.
    long elapsed = (System.nanoTime() - t0) / 1_000_000;
    logCondition(passed, elapsed, args);

    return passed;
  }

  /**
   * Turns any RuntimeException from the checks into false, or into the generic exception reason
   * when validating.
   */
  private boolean passesSafe(Map transientVars, Map args, boolean doThrow) throws InvalidInputException {
    try {
      return passes(transientVars, args, doThrow);
    } catch (RuntimeException e) {
      log.warn("caught an exception while running the condition/validator. Args: {}", args, e);
      if (doThrow)
        thr("s.wf.block-reason.exception", false);
      return false;
    }
  }

  /**
   * An issue or issue id that is null lets the transition pass. Everything else runs under sudo as
   * the calling user; nested sudo calls later switch to the run-as user.
   */
  private boolean passes(Map transientVars, final Map args, final boolean doThrow) throws InvalidInputException {
    final Issue issue = getIssue(transientVars);
    final Long issueId = issue == null ? null : issue.getId();
    if (issueId == null)
      return true;

    final ApplicationUser caller = getCallerUser(transientVars, args);

    return StructureAuth.sudo(caller, false, new CallableE<Boolean, InvalidInputException>() {
      public Boolean call() throws InvalidInputException {
        return passesForCaller(issue, args, doThrow);
      }
    });
  }

  /**
   * Steps run in a fixed order: project enabled, run-as user, structure, forest, query, row scan.
   * Each step that fails stops the chain with false, or with a thrown reason in validator mode.
   */
  private boolean passesForCaller(final Issue issue, final Map args, final boolean doThrow) throws InvalidInputException {
    boolean allowUnstructured = "true".equals(AbstractStructureWorkflowCheckerFactory.stringParam(args, "allowUnstructured"));

    boolean projectEnabled = myHelper.getConfiguration().isProjectEnabled(issue.getProjectObject());
    if (!projectEnabled) {
      // With allowUnstructured the result is true in both modes; without it the condition returns
      // false and only the validator goes on to thr.
      if (allowUnstructured || !doThrow)
        return allowUnstructured;
      thr("s.wf.block-reason.project-disabled", true);
    }

    ApplicationUser runAsUser = getRunAsUser(args, issue, doThrow);
    if (runAsUser == null)
      return false;

    Structure structure = getStructure(args, runAsUser, issue, doThrow);
    if (structure == null)
      return false;

    Forest forest;
    try {
      // The forest is fetched as the run-as user from an unsecured structure spec, and only its
      // latest version is used.
      forest = StructureAuth.sudo(runAsUser, false, new StructureCallable<Forest>() {
        public Forest call() throws StructureException {
          ForestSource fs = myForestService.getForestSource(ForestSpec.unsecuredStructure(structure.getId()));
          return fs.getLatest().getForest();
        }
      });
    } catch (StructureException e) {
      log.warn("could not get forest of structure #" + structure.getId(), e);
      if (doThrow) {
        String structureName = sanitizedStructureName(structure);
        thr("s.wf.block-reason.forest", true, structureName);
      }
      return false;
    }

    StructureQuery query = getQuery(args, doThrow, runAsUser);
    if (query == null)
      return false; // no thr() here, it is done inside getQuery() if necessary

    // Rows are checked as the run-as user, not as the caller.
    int matchingStatus = StructureAuth.sudo(runAsUser, false, new SimpleCallable<Integer>() {
      public Integer call() {
        return checkIssue(query, issue, forest);
      }
    });
    // An issue absent from the structure is treated like a disabled project: allowUnstructured
    // decides, and only the validator without it throws.
    if (matchingStatus == NOT_FOUND) {
      if (allowUnstructured || !doThrow)
        return allowUnstructured;
      String structureName = sanitizedStructureName(structure);
      thr("s.wf.block-reason.unstructured", false, structureName);
    }

    if (matchingStatus == MATCHES) {
      return true;
    }

    // At this point rows exist but none passes. The validator message names the query description,
    // the structure and the run-as user, and falls back to a default localized description when
    // queryDesc is blank after stripping.
    assert matchingStatus == NOT_MATCHES;
    if (doThrow) {
      String structureName = sanitizedStructureName(structure);
      String queryDesc = StringUtils.strip(AbstractStructureWorkflowCheckerFactory.stringParam(args, "queryDesc"));
      if (queryDesc.isEmpty())
        queryDesc = StructureUtil.getTextInCurrentUserLocale("s.wf.block-reason.match.default", new Object[0]);
      thr("s.wf.block-reason.match", false, queryDesc, structureName, sanitizedUserName(runAsUser));
    }
    return false;
  }


  /**
   * Scans every row of the forest and skips rows whose item is not this issue. Each row holding
   * the issue is checked against the query, and scanning stops at the first match. So if the issue
   * appears twice and only the second row passes, the result is MATCHES. The matches flag starts
   * as true but is only read once found is set.
   */
  private int checkIssue(StructureQuery query, Issue issue, Forest forest) {
    final ItemIdentity item = ItemIdentity.longId("com.almworks.jira.structure:type-issue", issue.getId());
    final boolean[] matches = { true };
    final boolean[] found = { false };
    myRowManager.scanRows(forest.getRows(), row -> {
      if (!item.equals(row.getItemId())) return true;
      found[0] = true;
      matches[0] = query.checkRow(row.getRowId(), forest);
      return !matches[0]; // continue scanning until a matching row is found
    });
    return !found[0] ? NOT_FOUND : !matches[0] ? NOT_MATCHES : MATCHES;
  }

  /**
   * Chooses the project lead when runAsLead is "true", otherwise the user with runAsUserKey. That
   * user must also be active and have BROWSE_PROJECTS on the issue. A null return means failure,
   * and in validator mode thr throws before that.
   */
  private ApplicationUser getRunAsUser(Map args, Issue issue, boolean doThrow) throws InvalidInputException {
    ApplicationUser runAsUser;

    boolean runAsLead = "true".equals(AbstractStructureWorkflowCheckerFactory.stringParam(args, "runAsLead"));

    if (runAsLead) {
      Project project = issue.getProjectObject();
      runAsUser = project == null ? null : project.getProjectLead();
      if (runAsUser == null) {
        if (doThrow)
          thr("s.wf.block-reason.run-as-user.lead", true);
        return null;
      }

    } else {
      String runAsUserKey = AbstractStructureWorkflowCheckerFactory.stringParam(args, "runAsUserKey");
      runAsUser = myHelper.getUserManager().getUserByKey(runAsUserKey);
      if (runAsUser == null) {
        log.warn("could not find the user for userKey " + runAsUserKey);
        if (doThrow) {
          String runAsUserName = AbstractStructureWorkflowCheckerFactory.stringParam(args, "runAsUserName");
          // Because thr always throws, the message with the name is reached only when
          // runAsUserName is not blank.
          if (StringUtils.isBlank(runAsUserName))
            thr("s.wf.block-reason.run-as-user.manual.no-name", true);
          thr("s.wf.block-reason.run-as-user.manual", true, runAsUserName);
        }
        return null;
      }
    }

    if (!runAsUser.isActive()) {
      if (doThrow)
        thr("s.wf.block-reason.run-as-user.inactive", true, sanitizedUserName(runAsUser));
      return null;
    }

    if (!myHelper.getPermissionManager().hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, runAsUser)) {
      if (doThrow)
        thr("s.wf.block-reason.run-as-user.cant-browse-issue", true, sanitizedUserName(runAsUser));
      return null;
    }

    return runAsUser;
  }

  /**
   * Resolves the structure id from structureType. The deprecated "containing" value is rewritten
   * to "default", and any other type besides "manual" and "default" is rejected. The default type
   * reads the project's default structure id from the configuration, and the structure is then
   * loaded as the run-as user.
   */
  private Structure getStructure(Map args, final ApplicationUser runAsUser, Issue issue, boolean doThrow) throws InvalidInputException {
    final long structureId;
    String structureType = AbstractStructureWorkflowCheckerFactory.stringParam(args, "structureType");
    if(structureType.equals("containing")) {
      String option = StructureUtil.getTextInCurrentUserLocale("s.wf.form.structure-type.containing");
      String newOption = StructureUtil.getTextInCurrentUserLocale("s.wf.form.structure-type.default");
      log.warn("Deprecated option <{}>. Replaced with option <{}>", option, newOption);
      structureType = "default";
    }
    if (!structureType.equals("manual") && !structureType.equals("default")) {
      log.warn("invalid structure type: " + structureType);
      if (doThrow)
        thr("s.wf.block-reason.structure-type", true, structureType);
      return null;
    }
    if (structureType.equals("manual")) {
      Long structureIdLong = getManualStructureId(args, doThrow);
      if (structureIdLong == null)
        return null;
      structureId = structureIdLong;
    } else {
      Project project = issue.getProjectObject();
      structureId = myHelper.getConfiguration().getDefaultStructureId(project);
    }
    return getStructure(runAsUser, structureId, doThrow);
  }

  private Long getManualStructureId(Map args, boolean doThrow) throws InvalidInputException {
    String structureIdStr = AbstractStructureWorkflowCheckerFactory.stringParam(args, "structureId");
    // A negative result, including the -1 default, is rejected, with the raw string quoted in the
    // validator message.
    long structureId = StructureUtil.lv(structureIdStr, -1);
    if (structureId < 0) {
      log.warn("invalid structureId: " + structureId);
      if (doThrow)
        thr("s.wf.block-reason.structure.id", true, structureIdStr);
      return null;
    }
    return structureId;
  }

  /**
   * Loads the structure with VIEW permission as the run-as user; a StructureException yields null,
   * or a reason naming the id and user when validating.
   */
  private Structure getStructure(final ApplicationUser runAsUser, final long structureId, boolean doThrow) throws InvalidInputException {
    try {
      return StructureAuth.sudo(runAsUser, false, new StructureCallable<Structure>() {
        public Structure call() throws StructureException {
          return myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
        }
      });
    } catch (StructureException e) {
      log.warn("could not get structure #" + structureId, e);
      if (doThrow)
        thr("s.wf.block-reason.structure.inaccessible", true, structureId, sanitizedUserName(runAsUser));
      return null;
    }
  }

  /**
   * A query that cannot be parsed yields null. Validation runs as the run-as user. When errors
   * exist in validator mode, sanitized error messages are tried first and the generic message is
   * used when they produce none.
   */
  private StructureQuery getQuery(Map args, boolean doThrow, ApplicationUser runAsUser)
    throws InvalidInputException
  {
    String queryString = AbstractStructureWorkflowCheckerFactory.stringParam(args, "queryString");

    StructureQuery query;
    try {
      query = myQueryParser.parse(queryString);
    } catch (StructureException e) {
      log.warn("could not parse structure query: " + queryString, e);
      if (doThrow)
        thr("s.wf.block-reason.query.syntax", true);
      return null;
    }

    MessageSet messages = validate(query, runAsUser);
    if (messages.hasAnyErrors()) {
      String errors = StringUtils.join(messages.getErrorMessages(), "\n");
      log.warn("structure query is invalid for selected user. errors:\n" + errors);
      if (doThrow) {
        throwSanitizedValidationErrors(query, runAsUser);
        thr("s.wf.block-reason.query.invalid.generic", true, sanitizedUserName(runAsUser));
      }
    }
    return query;
  }

  /**
   * Validating under sudo makes the errors reflect what the run-as user can access.
   */
  private static MessageSet validate(final StructureQuery query, final ApplicationUser runAsUser) {
    return StructureAuth.sudo(runAsUser, false, new SimpleCallable<MessageSet>() {
      public MessageSet call() {
        return query.validate();
      }
    });
  }

  /**
   * Reparses and revalidates the sanitized form of the query. It throws only if that form still
   * has errors, joining them with spaces. Otherwise, or when the sanitized string cannot be
   * parsed, it returns silently so the caller's generic message follows.
   */
  private void throwSanitizedValidationErrors(StructureQuery query, final ApplicationUser runAsUser) throws InvalidInputException {
    String sanitizedQueryString = query.getSanitizedQueryString();
    StructureQuery sanitizedQuery;
    try {
      sanitizedQuery = myQueryParser.parse(sanitizedQueryString);
    } catch (StructureException e) {
      log.warn("could not parse a sanitized query", e);
      return;
    }
    MessageSet messageSet = validate(sanitizedQuery, runAsUser);
    if (!messageSet.hasAnyErrors())
      return;
    String errorsJoined = StringUtils.join(messageSet.getErrorMessages(), " ");
    thr("s.wf.block-reason.query.invalid", true, sanitizedUserName(runAsUser), errorsJoined);
  }

  /**
   * Returns "?" for a null user or a blank name. It returns the name alone when the display name
   * equals it or is blank, or when canSeeUser denies the user. Otherwise it returns e.g. "u1 (User
   * One)".
   */
  private String sanitizedUserName(ApplicationUser user) {
    if (user == null)
      return "?";
    String name = user.getName();
    if (StringUtils.isBlank(name))
      return "?";
    String fullname = user.getDisplayName();
    if (name.equals(fullname) || StringUtils.isBlank(fullname))
      return name;
    String userKey = user.getKey();
    if (!StructureActionSupport.canSeeUser(userKey, myHelper))
      return name;
    return name + " (" + fullname + ")";
  }

  private String sanitizedStructureName(Structure structure) {
    StringBuilder sb = new StringBuilder();
    sanitizedStructureName0(sb, structure);
    return sb.toString();
  }

  /**
   * When the current user can view the structure this yields e.g. "Plan" (#12) with the name
   * abbreviated; otherwise only #12, so the name stays hidden.
   */
  private void sanitizedStructureName0(StringBuilder sb, Structure structure) {
    long structureId = structure.getId();
    boolean accessible = myStructureManager.isAccessible(structureId, PermissionLevel.VIEW);
    if (accessible) {
      String name = Util.abbreviate(structure.getName());
      sb.append('"').append(name).append("\" (#").append(structureId).append(")");
    } else {
      sb.append('#').append(structureId);
    }
  }

  /**
   * Always throws: the message is the prefix, chosen by invalidParams, a space, then the reason
   * text formatted with args.
   */
  private void thr(String reasonKey, boolean invalidParams, Object... args) throws InvalidInputException {
    I18nHelper i18n = myHelper.getI18n();
    String msg = i18n.getText(invalidParams ? "s.wf.validator-message.prefix.invalid-params" : "s.wf.validator-message.prefix");
    String reason = i18n.getText(reasonKey, args);
    msg = msg + " " + reason;
    throw new InvalidInputException(msg);
  }

  /**
   * Logs every run at debug level. Only runs over 1000 ms are counted: over 10000 ms as
   * wf.execution.10sec, otherwise wf.execution.1sec, with ".jql" appended when the arguments
   * contain JQL. For example, 12000 ms with JQL counts "wf.execution.10sec.jql", while exactly
   * 1000 ms counts nothing.
   */
  private void logCondition(boolean passed, long elapsed, Map args) {
    log.debug("condition check complete. Passed: {}. Elapsed time: {} ms. Args: {}", passed, elapsed, args);
    if (elapsed > 1000) {
      String feature = elapsed > 10_000 ? "wf.execution.10sec" : "wf.execution.1sec";
      boolean hasJql = StructureWorkflowStatisticsSource.hasJqlInComposition(args, myServices);
      if (hasJql)
        feature += ".jql";
      myStatisticsManager.addTotalCountAsync(feature);
    }
  }

}
