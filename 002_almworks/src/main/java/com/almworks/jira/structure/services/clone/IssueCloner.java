/*
 * Clones a batch of issues in three phases that share one IssueClonerState: validateInput checks
 * permissions and collects the source issues, validateIssues builds and validates creation
 * parameters for each issue, and cloneIssues creates the clones and then copies comments,
 * attachments, links and watchers. Callers must run the phases in that order on the same state,
 * and each phase must succeed before the next can start. BaseProcess.beginStep enforces this by
 * comparing the state's step and its result's success flag, and throws IllegalStateException
 * otherwise. Each phase reports errors and warnings as messages on the state's result and reports
 * progress to a ProgressSink, which it also polls for cancellation.
 */
package com.almworks.jira.structure.services.clone;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.services.ProgressSink;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services2g.links.BulkLinkProcessor;
import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.SummaryField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.issue.link.RemoteIssueLinkBuilder;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.constants.SystemSearchConstants;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;
import com.atlassian.jira.web.util.AttachmentException;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Jira managers used by all three phases, plus two lazily filled fields for the system
 * clone link type; the phase classes are inner classes, so they read these collaborators directly.
 */
public class IssueCloner {
  private static final Logger logger = LoggerFactory.getLogger(IssueCloner.class);
  /**
   * formatDuration always renders estimates with this fixed locale, independent of the state's
   * locale, which is used only for message texts.
   */
  private static final Locale DURATION_LOCALE = Locale.US;

  private final ApplicationProperties myApplicationProperties;
  private final PermissionManager myPermissionManager;
  private final ProjectManager myProjectManager;
  private final IssueManager myIssueManager;
  private final IssueService myIssueService;
  private final SubTaskManager mySubTaskManager;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myIssueLinkManager;
  private final RemoteIssueLinkManager myRemoteLinkManager;
  private final FieldManager myFieldManager;
  private final CustomFieldManager myCustomFieldManager;
  private final FieldLayoutManager myFieldLayoutManager;
  private final IssueSecurityLevelManager mySecurityLevelManager;
  private final CommentManager myCommentManager;
  private final AttachmentManager myAttachmentManager;
  private final WatcherManager myWatcherManager;
  /**
   * May be null after construction; copyIssueFields then skips copying time tracking estimates
   * instead of failing.
   */
  private final JiraDurationUtils myDurationUtils;
  private final DateFieldFormat myDateFieldFormat;
  private final IssueEventManager myIssueEventManager;
  private final StructurePluginHelper myHelper;
  private final BulkLinkProcessor myLinkProcessor;
  private final IssueEventBridge myIssueEventBridge;
  private final GreenHopperIntegration myGreenHopperIntegration;

  /**
   * Filled on the first call to getSystemCloneLinkTypeName and reused afterwards.
   */
  private String mySystemCloneLinkTypeName;
  /**
   * Filled only when a matching link type is found, so while no type matches, every call repeats
   * the lookup.
   */
  private IssueLinkType mySystemCloneLinkType;


  public IssueCloner(
    ApplicationProperties applicationProperties,
    PermissionManager permissionManager,
    ProjectManager projectManager,
    IssueManager issueManager,
    IssueService issueService,
    SubTaskManager subTaskManager,
    IssueLinkTypeManager linkTypeManager,
    IssueLinkManager issueLinkManager,
    RemoteIssueLinkManager remoteLinkManager,
    FieldManager fieldManager,
    CustomFieldManager customFieldManager,
    FieldLayoutManager fieldLayoutManager,
    IssueSecurityLevelManager securityLevelManager,
    CommentManager commentManager,
    AttachmentManager attachmentManager,
    WatcherManager watcherManager,
    DateFieldFormat dateFieldFormat,
    IssueEventManager issueEventManager,
    StructurePluginHelper helper,
    BulkLinkProcessor linkProcessor,
    IssueEventBridge issueEventBridge,
    GreenHopperIntegration greenHopperIntegration)
  {
    myApplicationProperties = applicationProperties;
    myPermissionManager = permissionManager;
    myProjectManager = projectManager;
    myIssueManager = issueManager;
    myIssueService = issueService;
    mySubTaskManager = subTaskManager;
    myLinkTypeManager = linkTypeManager;
    myIssueLinkManager = issueLinkManager;
    myRemoteLinkManager = remoteLinkManager;
    myFieldManager = fieldManager;
    myCustomFieldManager = customFieldManager;
    myFieldLayoutManager = fieldLayoutManager;
    mySecurityLevelManager = securityLevelManager;
    myCommentManager = commentManager;
    myAttachmentManager = attachmentManager;
    myWatcherManager = watcherManager;
    myDateFieldFormat = dateFieldFormat;
    myIssueEventManager = issueEventManager;
    myHelper = helper;
    myLinkProcessor = linkProcessor;
    myIssueEventBridge = issueEventBridge;
    myGreenHopperIntegration = greenHopperIntegration;

    // retrieved as a component, may be null
    myDurationUtils = ComponentAccessor.getComponent(JiraDurationUtils.class);
    // A missing component is only logged here; the effect shows later, when estimates are not
    // copied.
    if (myDurationUtils == null)
      logger.error("No JiraDurationUtils");
  }


  /**
   * First phase: it creates a new state for the given ids and parameters and always returns it,
   * even when validation fails or is cancelled. The caller should check
   * state.getResult().isSuccess() and read its messages before calling validateIssues, because
   * beginStep clears the messages and refuses a failed step.
   */
  public IssueClonerState validateInput(@NotNull LongList issueIds, @NotNull IssueClonerParams params,
    @NotNull ProgressSink progressSink)
  {
    IssueClonerState state = new IssueClonerState(issueIds, params);
    state.getResult().setSuccess(true); // beginStep requires a successful previous step
    // execute catches only cancellation; a runtime exception thrown by the validation leaves the
    // result failed, because beginStep resets success to false.
    new InputValidationProcess(state, progressSink).execute();
    return state;
  }


  /**
   * Second phase: the state must be at INPUT_VALIDATION with a successful result, or beginStep
   * throws IllegalStateException. The same state object is returned so calls can be chained.
   */
  public IssueClonerState validateIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progressSink) {
    new IssueValidationProcess(state, progressSink).execute();
    return state;
  }


  /**
   * Third phase, with the same step and success precondition as the others. The returned result
   * holds the source-to-clone id pairs, where 0 marks an issue whose clone was not created.
   */
  public IssueClonerResult cloneIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progressSink) {
    new CloneProcess(state, progressSink).execute();
    return state.getResult();
  }


  /**
   * @return the system clone link type, or null if the type is not found
   */
  public IssueLinkType getSystemCloneLinkType() {
    // Only a null cache triggers the lookup, so a type that was found once is never looked up
    // again, even if it is later renamed.
    if (mySystemCloneLinkType == null) {
      String cloneLinkTypeName = getSystemCloneLinkTypeName();

      // The lookup is skipped when the property value is not set, so the method returns null.
      if (TextUtils.stringSet(cloneLinkTypeName)) {
        Collection<IssueLinkType> cloneIssueLinkTypes = myLinkTypeManager.getIssueLinkTypesByName(cloneLinkTypeName);
        if (cloneIssueLinkTypes != null && !cloneIssueLinkTypes.isEmpty()) {
          for (IssueLinkType linkType : cloneIssueLinkTypes) {
            // Exact, case-sensitive name match; if several types match, the last one iterated is
            // kept.
            if (linkType.getName().equals(cloneLinkTypeName)) {
              mySystemCloneLinkType = linkType;
            }
          }
        }
      }
    }

    return mySystemCloneLinkType;
  }


  /**
   * @return a value of {@code jira.clone.linktype.name} application property or null if not found
   */
  private String getSystemCloneLinkTypeName() {
    // The property is read once per IssueCloner; a later change to the application property is not
    // picked up.
    if (mySystemCloneLinkTypeName == null) {
      mySystemCloneLinkTypeName = myApplicationProperties.getDefaultBackedString("jira.clone.linktype.name");
    }

    return mySystemCloneLinkTypeName;
  }


  /**
   * Joins prefix, summary and suffix with single spaces and shortens the summary to fit the limit.
   * Example with limit 25, prefix "CLONE -" and a 20-character summary: the prefix becomes "CLONE
   * - " (8), total 28, mustCut 3, and 20-3=17 > 3, so the summary is abbreviated to 17 characters
   * ending in "..." and the result has exactly 25.
   */
  static String makeSummary(String prefix, String summary, String suffix, Long longMaxLength) {
    if (StringUtils.isEmpty(prefix))
      prefix = "";
    else
      prefix += " ";
    if (StringUtils.isEmpty(suffix))
      suffix = "";
    else
      suffix = " " + suffix;

    // The long limit is capped at Integer.MAX_VALUE before the int cast so that large values
    // cannot wrap negative, and it is raised to at least 5 so abbreviateMiddle always has room for
    // text around "...".
    int maxLength = Math.max((int) Math.min(StructureUtil.nn(longMaxLength, 255L), Integer.MAX_VALUE), 5);

    int totalLength = prefix.length() + summary.length() + suffix.length();
    if (totalLength > maxLength) {
      int mustCut = totalLength - maxLength;
      // abbreviate needs a width of at least 4, hence the > 3 test. Example with limit 25: a
      // 23-character prefix with its space and the summary "Hello" give mustCut 3 and only 2
      // characters left, so the whole string is abbreviated in the middle to 25 characters instead
      // and the prefix and suffix are shortened too.
      if (summary.length() - mustCut > 3)
        summary = prefix + StringUtils.abbreviate(summary, summary.length() - mustCut) + suffix;
      else
        summary = StringUtils.abbreviateMiddle(prefix + summary + suffix, "...", maxLength);
    } else
      summary = prefix + summary + suffix;
    return summary;
  }


  /**
   * Common frame for one phase run: it times and logs the run, turns cancellation into a failed
   * result, builds localized messages and gives the phases access to the issue data and the
   * clones.
   */
  private abstract class BaseProcess {
    protected final IssueClonerState myState;
    protected final ProgressSink myProgressSink;
    private long myStartTime;


    protected BaseProcess(IssueClonerState state, ProgressSink progressSink) {
      myState = state;
      myProgressSink = progressSink;
    }


    /**
     * A CloneCancelled thrown anywhere in doExecute ends the phase; other exceptions propagate
     * after the finish line is logged.
     */
    public void execute() {
      myStartTime = System.currentTimeMillis();
      logger.info(this + " started, " + getIssueCountString());

      try {
        doExecute();
      } catch (CloneCancelled e) {
        // This keeps a cancelled run from ever being reported as successful, so the next phase's
        // beginStep refuses to run on it.
        myState.getResult().setSuccess(false);
        globalError("cancelled");
        logger.info(this + " cancelled");
      } finally {
        long spent = System.currentTimeMillis() - myStartTime;
        logger.info(this + " finished, " + getIssueCountString() + ", time spent: " + spent + " ms");
      }
    }


    private String getIssueCountString() {
      if (myState == null)
        return "[no state]";
      return myState.getIssueCount() + " issues";
    }


    protected abstract void doExecute() throws CloneCancelled;


    /**
     * Errors and warnings without an issue go into the same message list as per-issue ones, with a
     * null issue key and a null field.
     */
    protected void globalError(@Nullable String key, Object... args) {
      myState.getResult().addMessage(error(null, null, key, args));
    }


    protected void globalWarning(@Nullable String key, Object... args) {
      myState.getResult().addMessage(warning(null, null, null, key, args));
    }


    /**
     * The issue may be an Issue, a Long id or a String; getIssueKey turns it into the key shown
     * with the message.
     */
    protected void issueError(@Nullable Object issue, @Nullable String field, @Nullable String key, Object... args) {
      myState.getResult().addMessage(error(issue, field, key, args));
    }


    /**
     * Only warnings carry an exception; the errors built here never have one.
     */
    protected void issueWarning(@Nullable Object issue, @Nullable String field, @Nullable Throwable exception,
      @Nullable String key, Object... args)
    {
      myState.getResult().addMessage(warning(issue, field, exception, key, args));
    }


    private IssueClonerMessage error(@Nullable Object issue, @Nullable String field, @Nullable String key,
      Object... args)
    {
      // Builds the full i18n key, for example "no-issues" becomes
      // "s.issue-cloner.error.+no-issues+". A null key means the first argument is already the
      // message text.
      if (key != null)
        key = "s.issue-cloner.error.+" + key + "+";
      return new IssueClonerMessage(IssueClonerMessage.Severity.ERROR,
        getIssueKey(issue), field, getText(key, args), null);
    }


    private IssueClonerMessage warning(@Nullable Object issue, @Nullable String field,
      @Nullable Throwable exception, @Nullable String key, Object... args)
    {
      // Same key scheme as errors, under the warning namespace.
      if (key != null)
        key = "s.issue-cloner.warning.+" + key + "+";
      return new IssueClonerMessage(IssueClonerMessage.Severity.WARNING,
        getIssueKey(issue), field, getText(key, args), exception);
    }


    /**
     * With a null key, the first argument is returned as literal text; that is how appendErrors
     * and the cause message in InputValidationProcess pass Jira's own texts. A null key therefore
     * needs at least one argument.
     */
    protected String getText(@Nullable String key, Object ... args) {
      if (key == null)
        return String.valueOf(args[0]);
      return Util.getText(myState.getLocale(), key, args);
    }


    /**
     * An Issue without a key, which happens before it is stored, is shown by its id. Long and
     * String values are shown as they are, and any other type gives no key.
     */
    private String getIssueKey(@Nullable Object issue) {
      if (issue == null)
        return null;
      if (issue instanceof Issue) {
        Issue issueObject = (Issue) issue;
        String key = issueObject.getKey();
        if (key == null) {
          Long id = issueObject.getId();
          if (id == null)
            return null;
          key = String.valueOf(id);
        }
        return key;
      }
      if (issue instanceof Long || issue instanceof String)
        return String.valueOf(issue);
      return null;
    }


    /**
     * Enforces the phase order: the state must be at expectedStep and the previous phase must have
     * succeeded.
     */
    protected void beginStep(IssueClonerState.Step expectedStep, IssueClonerState.Step newStep) {
      IssueClonerState.Step currentStep = myState.getStep();
      if (currentStep != expectedStep)
        throw new IllegalStateException("Expected step " + expectedStep + ", actual step " + currentStep);

      IssueClonerResult result = myState.getResult();
      if (!result.isSuccess())
        throw new IllegalStateException("Step " + expectedStep + " failed");

      myState.setStep(newStep);

      // The new step starts as failed with no messages, so an exception thrown part way through
      // leaves it failed. Only the explicit setSuccess(true) at the end of each doExecute marks
      // success.
      result.setSuccess(false);
      result.clearMessages();
    }


    /**
     * Jira's general messages are added without a field. Field errors are keyed by field id, and
     * the id is replaced by the field's display name when FieldManager knows it.
     */
    protected void appendErrors(Object issue, ErrorCollection ec) {
      for (String error : ec.getErrorMessages())
        issueError(issue, null, null, error);
      for (Map.Entry<String, String> e : ec.getErrors().entrySet()) {
        String fieldName = e.getKey();
        Field field = myFieldManager.getField(fieldName);
        if (field != null)
          fieldName = field.getName();
        issueError(issue, fieldName, null, e.getValue());
      }
    }


    /**
     * True for every issue collected into the state, including sub-tasks added because their
     * parent was listed.
     */
    protected boolean isCloning(Long issueId) {
      return issueId != null && myState.getIssueData(issueId) != null;
    }


    /**
     * Redirects a link endpoint to its clone. For an issue that is being cloned but has no clone
     * yet, the result is null, so links between two cloned issues are created only once, when the
     * later of the two is cloned, through that issue's inward or outward links.
     */
    protected Issue getCloneIfCloning(Issue issue) {
      if (issue != null) {
        IssueClonerState.IssueData data = myState.getIssueData(issue.getId());
        if (data != null)
          return data.clone;
      }

      return issue;
    }


    /**
     * The id version of getCloneIfCloning; it returns null when the issue is being cloned but has
     * no clone.
     */
    protected Long getCloneIdIfCloning(Long issueId) {
      if (issueId != null) {
        IssueClonerState.IssueData data = myState.getIssueData(issueId);
        if (data != null)
          return data.clone == null ? null : data.clone.getId();
      }

      return issueId;
    }


    /**
     * Polled between steps; the exception unwinds to BaseProcess.execute, which marks the result
     * as failed.
     */
    protected void checkNotCancelled() throws CloneCancelled {
      if (myProgressSink.isCancelled())
        throw new CloneCancelled();
    }


    /**
     * The levels the current user can see in the target project; both the warning check and the
     * security mapper compare against these names.
     */
    protected List<IssueSecurityLevel> getUsersSecurityLevels(@NotNull Project targetProject) {
      return mySecurityLevelManager
        .getUsersSecurityLevels(targetProject, UserCompat.from(myState.getUser()));
    }
  }


  /**
   * Checks permissions and input, collects the source issues into the state, and switches off
   * options the user cannot use. A hard problem adds an error and throws CloneFailure, which fails
   * the phase. A soft problem adds a warning and may switch the matching option off in the state.
   */
  private class InputValidationProcess extends BaseProcess {
    /**
     * The entity sets in the fields below are filled by collectSourceEntities when there is a
     * target project and by collectSourceProjects otherwise. Each check method therefore works
     * only in the branch that filled the sets it reads.
     */
    private Set<Project> mySourceProjects;
    private Set<IssueType> mySourceTypes;
    private Set<ProjectComponent> mySourceComponents;
    private Set<Version> mySourceVersions;
    private Set<PtPair> mySourcePTPairs;
    private Set<Long> mySourceSecurityLevelIds;
    private Set<User> mySourceAssignees;
    private MultiMap<Project, User, Set<User>> mySourceAssigneesByProject;


    public InputValidationProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }


    protected void doExecute() throws CloneCancelled {
      beginStep(IssueClonerState.Step.INITIAL, IssueClonerState.Step.INPUT_VALIDATION);

      // The user and i18n helper stored here are used by all later phases for permission checks,
      // messages and collation.
      myState.setUser(myHelper.getUser(), myHelper.getI18nHelper());

      // Progress out of 100: 10 for permissions, 10 for visibility, 50 for collecting issues and
      // 20 for project checks; complete() covers the rest.
      myProgressSink.initialize(100);
      myProgressSink.setActivity(getText("s.issue-cloner.activity.input-validation"));
      try {
        checkPermissions();
        checkNotCancelled();

        checkInput();
        checkNotCancelled();

        myState.getResult().setSuccess(true);
      } catch (CloneFailure e) {
        Throwable cause = e.getCause();
        if (cause != null) {
          logger.warn("Input validation failed", cause);
          globalError(null, cause.getLocalizedMessage());
        }
      } finally {
        myProgressSink.complete();
      }
    }


    private void checkPermissions() throws CloneFailure {
      // The user must hold this global permission; without it validation stops with the
      // no-bulk-change-permission error.
      if (!myHelper.hasPermission(33, myState.getUser())) {
        globalError("no-bulk-change-permission", myState.getDisplayUsername());
        throw new CloneFailure();
      }
      myProgressSink.increment(10);
    }


    /**
     * The order matters: visibility filtering edits the id list before issues are collected, and
     * the target or no-target branch decides which source sets exist for the checks that follow.
     */
    private void checkInput() throws CloneFailure, CloneCancelled {
      LongArray issueIds = myState.getIssueIds();
      IssueClonerParams params = myState.getParams();

      if (issueIds == null || issueIds.isEmpty()) {
        globalError("no-issues");
        throw new CloneFailure();
      }

      if (params == null) {
        globalError("no-params");
        throw new CloneFailure();
      }
      checkNotCancelled();

      // A sorted, duplicate-free copy for binarySearch; the state's own list keeps the caller's
      // order.
      LongArray issueIdsSorted = new LongArray(issueIds);
      issueIdsSorted.sortUnique();
      checkNotCancelled();

      // Invisible ids are removed from the state's list in place and the sorted copy is rebuilt.
      // Example: ids [5,3,5,9] with 3 invisible become [5,5,9], and the sorted copy becomes [5,9].
      LongArray invisibleSorted = checkSourceIssueVisibility(issueIdsSorted);
      if (!invisibleSorted.isEmpty()) {
        WritableLongListIterator it = issueIds.iterator();
        while (it.hasNext())
          if (invisibleSorted.binarySearch(it.nextValue()) >= 0)
            it.remove();
        issueIdsSorted.clear();
        issueIdsSorted.addAll(issueIds);
        issueIdsSorted.sortUnique();
      }
      myProgressSink.increment(10);
      checkNotCancelled();

      collectIssueObjects(issueIds, issueIdsSorted);
      myProgressSink.increment(50);
      checkNotCancelled();

      Project targetProject = null;
      // A positive target project id moves every clone into that project; otherwise each clone is
      // created in its source's project.
      if (params.getTargetProjectId() > 0) {
        targetProject = myProjectManager.getProjectObj(params.getTargetProjectId());
        if (targetProject == null) {
          globalError("no-project", params.getTargetProjectId());
          throw new CloneFailure();
        }
        // Create permission in the target project is required; without it the run fails with
        // no-create-permission.
        if (!myHelper.hasPermission(11, targetProject, myState.getUser())) {
          globalError("no-create-permission", myState.getDisplayUsername(), targetProject.getName());
          throw new CloneFailure();
        }

        myState.setTargetProject(targetProject);

        // Must run before the checks below, which read the source type, pair, component, version,
        // security level and assignee sets it fills.
        collectSourceEntities();
        checkAllSourceIssueTypesPresentIn(targetProject);
        checkAllSubTaskParentsAreClonedTo(targetProject);
        checkThereAreNoExtraRequiredFieldsIn(targetProject);
      } else {
        collectSourceProjects();
        checkCreatePermissionForAllSourceProjects();
      }
      myProgressSink.increment(20);
      checkNotCancelled();

      // The requested link from each clone to its source: with linking disabled it is downgraded
      // to none with a warning, while an unknown link type id is an error.
      if (params.getLinkTypeId() > 0) {
        if (!myIssueLinkManager.isLinkingEnabled()) {
          globalWarning("issue-linking-disabled.link");
          myState.setLinkTypeId(0);
        } else {
          IssueLinkType linkType = myLinkTypeManager.getIssueLinkType(params.getLinkTypeId());
          if (linkType == null) {
            globalError("no-link-type", params.getLinkTypeId());
            throw new CloneFailure();
          }
        }
      }
      checkNotCancelled();

      // From here on, checks only warn or switch options off; none of them fails validation.
      if (targetProject != null) {
        checkCanDisableMailNotifications(Arrays.asList(targetProject));
        checkModifyReporterPermissionFor(Arrays.asList(targetProject));
        checkAllCustomFieldsPresentIn(targetProject);
        checkAllSecurityLevelsPresentIn(targetProject);
        checkAllSourceAssigneesCanBeAssignedIn(targetProject);
        checkAllComponentsPresentIn(targetProject);
        checkAllVersionsPresentIn(targetProject);
      } else {
        checkCanDisableMailNotifications(mySourceProjects);
        checkModifyReporterPermissionFor(mySourceProjects);
        checkAllSourceAssigneesCanBeAssignedInSourceProjects();
      }
      checkNotCancelled();

      // Comment checks also run without a target project; then they only warn for the source
      // projects that lack the permission.
      if (params.isCloneComments())
        checkCanCloneComments(targetProject);
      checkNotCancelled();

      if (params.isCloneAttachments())
        checkCanCloneAttachments(targetProject);
      checkNotCancelled();

      if (params.isCloneLinks())
        checkCanCloneLinks();
      // The state's values are used rather than the params, so options already switched off above
      // are not checked again.
      if (myState.getLinkTypeId() > 0 || myState.isCloneLinks())
        checkCloneLinksPermission(targetProject);
      // The editable projects are needed only when links are copied, where epic memberships need
      // edit rights on both issues.
      if (myState.isCloneLinks())
        collectEditableProjects();
      checkNotCancelled();

      if (params.isCloneSubtasks()) // no explicit error
        checkCanCloneSubtasks();
      checkNotCancelled();

      if (params.isCloneWatchers()) // no explicit error
        checkCanCloneWatchers(targetProject);
    }


    /**
     * The sorted ids are matched for the current user, and ids the user cannot see are put into
     * invisible. Each one gets a warning rather than an error, and the list is returned sorted for
     * binarySearch.
     */
    private LongArray checkSourceIssueVisibility(LongArray issueIds) throws CloneFailure {
      LongArray invisible = new LongArray();
      try {
        myHelper.matchIssuesSorted(issueIds, myState.getUser(), null, false, false, invisible);
      } catch (SearchException e) {
        throw new CloneFailure(e);
      }
      if (!invisible.isEmpty()) {
        for (LongIterator it : invisible) {
          issueWarning(it.value(), null, null, "issue-inaccessible");
        }
      }
      invisible.sortUnique();
      return invisible;
    }


    /**
     * Puts the source issues into the state. Listed top-level issues are added together with their
     * sub-tasks when sub-task cloning is on, or when a sub-task is listed itself. A listed
     * sub-task whose parent is not listed is added alone. A listed sub-task whose parent is listed
     * is not added here but through the parent's sub-task loop.
     */
    private void collectIssueObjects(LongList issueIds, LongArray issueIdsSorted) throws CloneFailure {
      boolean cloneSubtasks = myState.isCloneSubtasks() && mySubTaskManager.isSubTasksEnabled();
      boolean errors = false;
      int i = 0;
      // The index i assumes the returned list follows issueIds order, with one entry per id, so
      // that a null entry can be reported with its id.
      for (Issue source : myIssueManager.getIssueObjects(issueIds.toList())) {
        if (source == null) {
          issueError(issueIds.get(i++), null, "issue-inaccessible");
          errors = true;
          continue;
        }
        // After the first missing issue, the remaining entries are only counted and checked for
        // null, so all missing ids are reported before the run fails.
        if (errors) {
          i++;
          continue;
        }
        if (source.isSubTask()) {
          Long parentId = source.getParentId();
          assert parentId != null;
          if (issueIdsSorted.binarySearch(parentId) < 0) {
            myState.putSourceIssue(source);
          } else {
            assert isCloning(parentId) == isCloning(source.getId());
          }
        } else {
          myState.putSourceIssue(source);
          for (Issue subtask : source.getSubTaskObjects()) {
            if (cloneSubtasks || issueIdsSorted.binarySearch(StructureUtil.nnl(subtask.getId())) >= 0) {
              myState.putSourceIssue(subtask);
            }
          }
        }
        i++;
      }
      // Every input id must have been consumed exactly once.
      assert i == issueIds.size() : i + " " + issueIds.size();
      if (errors)
        throw new CloneFailure();
    }


    /**
     * Gathers what the target-project checks compare against, taken from every collected issue,
     * including sub-tasks added through their parents.
     */
    private void collectSourceEntities() {
      mySourceTypes = new HashSet<IssueType>();
      mySourceComponents = new HashSet<ProjectComponent>();
      mySourceVersions = new HashSet<Version>();
      mySourcePTPairs = new HashSet<PtPair>();
      mySourceSecurityLevelIds = new HashSet<Long>();
      mySourceAssignees = new HashSet<User>();

      for (Issue issue : myState.getSourceIssueObjects()) {
        mySourceTypes.add(issue.getIssueTypeObject());
        mySourceComponents.addAll(issue.getComponentObjects());
        mySourceVersions.addAll(issue.getAffectedVersions()); // todo check only active versions?
        mySourceVersions.addAll(issue.getFixVersions());

        mySourcePTPairs.add(new PtPair(issue.getProjectObject(), issue.getIssueTypeObject()));

        Long id = issue.getSecurityLevelId();
        if (id != null && id > 0) // should not happen but...
          mySourceSecurityLevelIds.add(id);

        User assignee = StructureUtil.getUserObject(issue.getAssigneeUser());
        if (assignee != null)
          mySourceAssignees.add(assignee);
      }
    }


    /**
     * After removeAll, mySourceTypes holds only the types the target project lacks; any remaining
     * type fails the run.
     */
    private void checkAllSourceIssueTypesPresentIn(@NotNull Project targetProject) throws CloneFailure {
      Collection<IssueType> targetTypes = targetProject.getIssueTypes(); // todo check they are present in FA?
      mySourceTypes.removeAll(targetTypes);
      if (!mySourceTypes.isEmpty()) {
        for (String type : sorted(mySourceTypes, JiraFunc.ISSUECONSTANT_NAME_LOCAL, myState.getCollator())) {
          globalError("no-type-in-project", type, targetProject.getName());
        }
        throw new CloneFailure();
      }
    }


    /**
     * Maps each element to its name, which also removes duplicates, and sorts the names with the
     * state's collator. Example: components named "UI" from two projects produce one "UI" message.
     */
    private <T> List<String> sorted(Collection<T> source, La<? super T, String> toString,
      Comparator<? super String> comparator)
    {
      if (source.isEmpty())
        return Collections.emptyList();

      List<String> result = new ArrayList<String>(toString.hashSet(source));
      Collections.sort(result, comparator);
      return result;
    }


    /**
     * A sub-task whose parent is not being cloned can only go to the project that already holds
     * it; a sub-task in another project whose parent stays behind is an error.
     */
    private void checkAllSubTaskParentsAreClonedTo(@NotNull Project targetProject) throws CloneFailure {
      boolean errors = false;

      for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
        if (!data.subtask)
          continue;
        Project project = data.source.getProjectObject();
        Issue parent = data.source.getParentObject();
        // A parent that is not being cloned but is already in the target project is accepted;
        // doCreateIssue then attaches the clone to the original parent.
        if (!project.equals(targetProject) && !isCloning(parent.getId())) {
          issueError(data.source, null, "must-clone-parent", targetProject.getName(), parent.getKey());
          errors = true;
        }
      }

      if (errors)
        throw new CloneFailure();
    }


    /**
     * Compares field layouts for each source project and issue type pair. A field required in the
     * target but absent from the source layout is an error. A field required in the target but
     * optional in the source is a warning, because some sources may have no value for it.
     */
    private void checkThereAreNoExtraRequiredFieldsIn(@NotNull Project targetProject) throws CloneFailure {
      Set<OrderableField> errors = new HashSet<OrderableField>();
      Set<OrderableField> warnings = new HashSet<OrderableField>();
      for (PtPair pair : mySourcePTPairs) {
        FieldLayout sourceLayout = myFieldLayoutManager.getFieldLayout(pair.project, pair.type.getId());
        FieldLayout targetLayout = myFieldLayoutManager.getFieldLayout(targetProject, pair.type.getId());
        for (FieldLayoutItem item : targetLayout.getFieldLayoutItems()) {
          if (item.isRequired()) {
            OrderableField field = item.getOrderableField();

            FieldLayoutItem sourceItem = sourceLayout.getFieldLayoutItem(field.getId());
            if (sourceItem == null) {
              errors.add(field);
              continue;
            }
            if (!sourceItem.isRequired())
              warnings.add(field);
          }
        }
      }
      if (!errors.isEmpty()) {
        for (String fieldName : sorted(errors, JiraFunc.FIELD_NAME, myState.getCollator())) {
          globalError("required-field-missing", fieldName, targetProject.getName());
        }
        throw new CloneFailure();
      }
      if (!warnings.isEmpty())
        for (String fieldName : sorted(warnings, JiraFunc.FIELD_NAME, myState.getCollator())) {
          globalWarning("required-field-not-required", fieldName, targetProject.getName());
        }
    }


    /**
     * Components are matched by name, so a same-named component in the target counts as present;
     * missing ones only cause warnings.
     */
    private void checkAllComponentsPresentIn(@NotNull Project targetProject) {
      Collection<ProjectComponent> targetComponents = targetProject.getProjectComponents();
      Set<String> targetNames = new HashSet<String>();
      // todo probably check only active components?
      for (ProjectComponent c : targetComponents)
        targetNames.add(c.getName());
      List<ProjectComponent> missing = new ArrayList<ProjectComponent>();
      for (ProjectComponent c : mySourceComponents)
        if (!targetNames.contains(c.getName()))
          missing.add(c);
      for (String c : sorted(missing, JiraFunc.PROJECTCONSTANT_NAME, myState.getCollator())) {
        globalWarning("no-component-in-project", c, targetProject.getName());
      }
    }


    /**
     * Versions are matched by name, the same way as components.
     */
    private void checkAllVersionsPresentIn(@NotNull Project targetProject) {
      Collection<Version> targetVersions = targetProject.getVersions(); // todo not archived?
      Set<String> targetNames = new HashSet<String>();
      for (Version v : targetVersions)
        targetNames.add(v.getName());
      List<Version> missing = new ArrayList<Version>();
      for (Version v : mySourceVersions)
        if (!targetNames.contains(v.getName()))
          missing.add(v);
      for (String v : sorted(missing, JiraFunc.PROJECTCONSTANT_NAME, myState.getCollator())) {
        globalWarning("no-version-in-project", v, targetProject.getName());
      }
    }


    /**
     * Collects custom fields that the source project and type have but the target project does not
     * have for the same issue type.
     */
    private void checkAllCustomFieldsPresentIn(@NotNull Project targetProject) {
      Set<CustomField> missing = new HashSet<CustomField>();

      Set<PtPair> ptPairs = mySourcePTPairs;
      for (PtPair pair : ptPairs) {
        List<CustomField> sourceFields = myCustomFieldManager
          .getCustomFieldObjects(pair.project.getId(), pair.type.getId());
        List<CustomField> targetFields = myCustomFieldManager
          .getCustomFieldObjects(targetProject.getId(), pair.type.getId());
        sourceFields.removeAll(targetFields);
        for (CustomField field : sourceFields)
          missing.add(field);
      }

      for (String fieldName : sorted(missing, JiraFunc.FIELD_NAME, myState.getCollator())) {
        globalWarning("no-custom-field-in-project", fieldName, targetProject.getName());
      }
    }


    /**
     * Security levels are matched by name against the levels the user can see in the target, which
     * is the same rule the security mapper applies later.
     */
    private void checkAllSecurityLevelsPresentIn(@NotNull Project targetProject) {
      Set<String> targetNames = new HashSet<String>();
      List<IssueSecurityLevel> levels = getUsersSecurityLevels(targetProject);
      for (IssueSecurityLevel level : levels)
        targetNames.add(level.getName());
      List<IssueSecurityLevel> missing = new ArrayList<IssueSecurityLevel>();
      // Levels that no longer resolve are only logged, so they never appear as a warning.
      for (Long id : mySourceSecurityLevelIds) {
        IssueSecurityLevel level = mySecurityLevelManager.getSecurityLevel(id);
        if (level == null) {
          logger.warn("No security level with id " + id);
          continue;
        }
        if (!targetNames.contains(level.getName()))
          missing.add(level);
      }
      for (String level : sorted(missing, JiraFunc.SECURITY_LEVEL_NAME, myState.getCollator())) {
        globalWarning("no-security-level-in-project", level, targetProject.getName());
      }
    }


    /**
     * Assignees who may not be assigned in the target are warned about here; setAssignee later
     * leaves them out of the new issue.
     */
    private void checkAllSourceAssigneesCanBeAssignedIn(@NotNull Project targetProject) {
      List<User> missing = new ArrayList<User>();
      for (User user : mySourceAssignees) {
        if (!myHelper.hasPermission(17, targetProject, user))
          missing.add(user);
      }
      for (String user : sorted(missing, JiraFunc.PRINCIPAL_NAME, myState.getCollator())) {
        globalWarning("assignee-cannot-be-assigned", user, targetProject.getName());
      }
    }


    /**
     * Projects where the user lacks this permission get a warning; setReporter then uses the
     * current user as reporter there.
     */
    private void checkModifyReporterPermissionFor(Collection<Project> projects) {
      projects = new ArrayList<Project>(projects);
      projects
          .removeAll(myPermissionManager.getProjects(30, myState.getApplicationUser()));
      if (!projects.isEmpty()) {
        for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
          globalWarning("no-modify-reporter-permission", myState.getDisplayUsername(), project);
        }
      }
    }


    /**
     * Decides the projects where creation notifications are sent. If mail was requested, it is
     * sent in every project. If the user holds the global permission, it is sent in none.
     * Otherwise it is sent only in projects lacking the per-project permission, which also get a
     * warning. sendNotifications reads the result through isSendMailProject.
     */
    private void checkCanDisableMailNotifications(Collection<Project> projects) {
      if (myState.getParams().isSendMail()) {
        // mail is sent anyway; no need to check
        myState.setSendMailProjects(projects);
        return;
      }
      if (myHelper.hasPermission(0, myState.getUser())) {
        // mail can be disabled in all projects
        myState.setSendMailProjects(Collections.<Project>emptyList());
        return;
      }
      // A copy, so the caller's collection is not changed by removeAll.
      projects = new ArrayList<Project>(projects);
      projects.removeAll(myPermissionManager
          .getProjects(23, myState.getApplicationUser()));
      myState.setSendMailProjects(projects);
      if (!projects.isEmpty()) {
        for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
          globalWarning("cannot-disable-mail", myState.getDisplayUsername(), project);
        }
      }
    }


    /**
     * The no-target branch: records each source project and groups assignees by project, so each
     * assignee is checked only in the project its issues stay in.
     */
    private void collectSourceProjects() {
      mySourceProjects = new HashSet<Project>();
      mySourceAssigneesByProject = MultiMaps.createSetMultiMap();
      for (Issue issue : myState.getSourceIssueObjects()) {
        Project project = issue.getProjectObject();
        mySourceProjects.add(project);
        User assignee = StructureUtil.getUserObject(issue.getAssigneeUser());
        if (assignee != null)
          mySourceAssigneesByProject.putSingle(project, assignee);
      }
      myState.setSourceProjects(mySourceProjects);
    }


    /**
     * Creating a clone in its own project needs create permission in every source project; any
     * project lacking it fails the run.
     */
    private void checkCreatePermissionForAllSourceProjects() throws CloneFailure {
      Set<Project> projects = new HashSet<Project>(mySourceProjects);
      projects.removeAll(
        myPermissionManager.getProjects(11, myState.getApplicationUser()));
      if (!projects.isEmpty()) {
        for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
          globalError("no-create-permission", myState.getDisplayUsername(), project);
        }
        throw new CloneFailure();
      }
    }


    /**
     * Warnings are sorted first by project name, then by user name within each project.
     */
    private void checkAllSourceAssigneesCanBeAssignedInSourceProjects() {
      MultiMap<String, User, Set<User>> missing = MultiMaps.createSetMultiMap();
      for (Map.Entry<Project, Set<User>> e : mySourceAssigneesByProject.entrySet()) {
        Project project = e.getKey();
        for (User user : e.getValue()) {
          if (!myHelper.hasPermission(17, project, user)) {
            missing.putSingle(project.getName(), user);
          }
        }
      }
      for (String project : sorted(missing.keySet(), La.self(), myState.getCollator())) {
        for (String user : sorted(missing.get(project), JiraFunc.PRINCIPAL_NAME, myState.getCollator())) {
          globalWarning("assignee-cannot-be-assigned", user, project);
        }
      }
    }


    /**
     * The allowed projects are stored for cloneComments, which checks each clone's project. With a
     * target project, a missing permission switches comment cloning off entirely; without one, it
     * only warns, and the affected clones simply get no comments.
     */
    private void checkCanCloneComments(Project targetProject) {
      Collection<Project> canCommentProjects =
        myPermissionManager.getProjects(15, myState.getApplicationUser());
      myState.setCanCommentProjects(canCommentProjects);
      if (targetProject != null) {
        if (!myState.isCanCommentProject(targetProject)) {
          globalWarning("no-comment-permission-in-target",
            myState.getDisplayUsername(), targetProject.getName());
          myState.setCloneComments(false);
        }
      } else {
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canCommentProjects);
        if (!projects.isEmpty()) {
          for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
            globalWarning("no-comment-permission", myState.getDisplayUsername(), project);
          }
        }
      }
    }


    /**
     * Attachments follow the same rule as comments, except that disabled attachments switch the
     * option off whatever the projects are.
     */
    private void checkCanCloneAttachments(Project targetProject) {
      if (!myAttachmentManager.attachmentsEnabled()) {
        globalWarning("attachments-disabled");
        myState.setCloneAttachments(false);
      } else {
        Collection<Project> canAttachProjects =
          myPermissionManager.getProjects(19, myState.getApplicationUser());
        myState.setCanAttachProjects(canAttachProjects);
        if (targetProject != null) {
          if (!myState.isCanAttachProject(targetProject)) {
            globalWarning("no-attach-permission-in-target",
              myState.getDisplayUsername(), targetProject.getName());
            myState.setCloneAttachments(false);
          }
        } else {
          Set<Project> projects = new HashSet<Project>(mySourceProjects);
          projects.removeAll(canAttachProjects);
          if (!projects.isEmpty()) {
            for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
              globalWarning("no-attach-permission", myState.getDisplayUsername(), project);
            }
          }
        }
      }
    }


    /**
     * Only the copying of existing links is switched off here; the link to the source is handled
     * in checkInput.
     */
    private void checkCanCloneLinks() {
      if (!myIssueLinkManager.isLinkingEnabled()) {
        globalWarning("issue-linking-disabled.clone");
        myState.setCloneLinks(false);
      }
    }


    /**
     * Link permission governs both the link to the source and the copied links. With a target
     * project, a missing permission switches both off. Without one, only warnings are given, and
     * canLink is checked for each issue later.
     */
    private void checkCloneLinksPermission(Project targetProject) {
      Collection<Project> canLinkProjects =
        myPermissionManager.getProjects(21, myState.getApplicationUser());
      myState.setCanLinkProjects(canLinkProjects);
      if (targetProject != null) {
        if (!myState.isCanLinkProject(targetProject)) {
          if (myState.getLinkTypeId() > 0) {
            globalWarning("no-link-permission-in-target.link",
              myState.getDisplayUsername(), targetProject.getName());
            myState.setLinkTypeId(0);
          }
          if (myState.isCloneLinks()) {
            globalWarning("no-link-permission-in-target.clone",
              myState.getDisplayUsername(), targetProject.getName());
            myState.setCloneLinks(false);
          }
        }
      } else { // targetProject == null
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canLinkProjects);
        if (!projects.isEmpty()) {
          if (myState.getLinkTypeId() > 0) {
            for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
              globalWarning("no-link-permission.link", myState.getDisplayUsername(), project);
            }
          }
          if (myState.isCloneLinks()) {
            for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
              globalWarning("no-link-permission.clone", myState.getDisplayUsername(), project);
            }
          }
        }
      }
    }


    /**
     * Used by the state's canEdit, which gates copying of epic memberships in cloneIssueLinks.
     */
    private void collectEditableProjects() {
      myState.setCanEditProjects(myPermissionManager
        .getProjects(12, myState.getApplicationUser()));
    }


    /**
     * collectIssueObjects already ignored the option when sub-tasks were disabled, so switching it
     * off here keeps the state consistent.
     */
    private void checkCanCloneSubtasks() {
      if (!mySubTaskManager.isSubTasksEnabled()) {
        globalWarning("subtasks-disabled");
        myState.setCloneSubtasks(false);
      }
    }

    /**
     * Watchers follow the comment pattern: disabled watching or a missing target permission
     * switches the option off; otherwise only warnings are given for the source projects.
     */
    private void checkCanCloneWatchers(Project targetProject) {
      if (!myWatcherManager.isWatchingEnabled()) {
        globalWarning("watching-disabled");
        myState.setCloneWatchers(false);
      } else {
        Collection<Project> canEditWatchersProjects =
          myPermissionManager.getProjects(32, myState.getApplicationUser());
        myState.setCanEditWatchersProjects(canEditWatchersProjects);
        if (targetProject != null) {
          if (!myState.isCanEditWatchersProject(targetProject)) {
            globalWarning("no-edit-watchers-permission-in-target",
                myState.getDisplayUsername(), targetProject.getName());
            myState.setCloneWatchers(false);
          }
        } else {
          Set<Project> projects = new HashSet<Project>(mySourceProjects);
          projects.removeAll(canEditWatchersProjects);
          if (!projects.isEmpty()) {
            for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
              globalWarning("no-edit-watchers-permission", myState.getDisplayUsername(), project);
            }
          }
        }
      }
    }


    public String toString() {
      return "Input validation";
    }
  }


  /**
   * Builds the creation parameters for each collected issue and validates them through
   * IssueService. Each CreateValidationResult is kept on the issue data, and CloneProcess creates
   * the issue from it.
   */
  private class IssueValidationProcess extends BaseProcess {
    private Set<String> myLabels;
    /**
     * The mappers and myTargetCFs stay null when no target project is set; validateIssue then
     * copies ids directly and does not filter custom fields.
     */
    private La<? super ProjectComponent, Long> myComponentMapper;
    private La<? super Version, Long> myVersionMapper;
    private La<Long, Long> mySecurityMapper;
    private Map<String, Set<String>> myTargetCFs;
    private boolean myTimeTrackingEnabled;
    private boolean myTimeTrackingLegacyMode;
    /**
     * Ids of custom fields whose copying has already failed once in this run, used to log a full
     * stack trace only the first time.
     */
    private final Set<String> myErrorCFs = new HashSet<String>();
    private String myGhEpicLinkCfId;


    public IssueValidationProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }


    protected void doExecute() throws CloneCancelled {
      beginStep(IssueClonerState.Step.INPUT_VALIDATION, IssueClonerState.Step.ISSUE_VALIDATION);

      // One progress unit per collected issue.
      myProgressSink.initialize(myState.getIssueCount());
      myProgressSink.setActivity(getText("s.issue-cloner.activity.issue-validation"));

      try {
        prepareLabels();
        prepareMappers();
        prepareTimeTracking();
        prepareGhEpicLinkCf();

        // Every issue is validated even after a failure, so all errors are reported together; the
        // phase succeeds only if every issue is valid.
        boolean success = validateIssues();
        checkNotCancelled();
        myState.getResult().setSuccess(success);
      } finally {
        myProgressSink.complete();
      }
    }


    /**
     * Extra labels are split on whitespace: " a  b " gives {"a", "b"}. A blank value leaves
     * myLabels null.
     */
    private void prepareLabels() {
      String labels = myState.getParams().getLabels();
      if (labels != null && !labels.trim().isEmpty())
        myLabels = new HashSet<String>(Arrays.asList(labels.trim().split("\\s+")));
    }


    /**
     * Builds name-based mappings from source entities to target ids. Components and security
     * levels come from the target project, and only versions passing VERSION_ACTIVE are included.
     */
    private void prepareMappers() {
      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        return;

      Map<String, Long> targetComponents = JiraFunc.PROJECTCONSTANT_NAME.hashMap(targetProject.getProjectComponents(),
        JiraFunc.PROJECTCONSTANT_ID);
      myComponentMapper = JiraFunc.PROJECTCONSTANT_NAME.supply(La.fromMap(targetComponents, Long.class));

      Map<String, Long> targetVersions =
        JiraFunc.PROJECTCONSTANT_NAME.hashMap(JiraFunc.VERSION_ACTIVE.filter(targetProject.getVersions()),
          JiraFunc.PROJECTCONSTANT_ID);
      myVersionMapper = JiraFunc.PROJECTCONSTANT_NAME.supply(La.fromMap(targetVersions, Long.class));

      // For each target issue type id, the set of custom field ids available in the target
      // project.
      myTargetCFs = new HashMap<String, Set<String>>();
      for (IssueType type : targetProject.getIssueTypes()) {
        myTargetCFs.put(type.getId(),
          JiraFunc.CUSTOMFIELD_ID.hashSet(myCustomFieldManager.getCustomFieldObjects(targetProject.getId(), type.getId())));
      }

      La<Long, IssueSecurityLevel> securityGetter = new La<Long, IssueSecurityLevel>() {
        @Override
        public IssueSecurityLevel la(Long argument) {
          return argument == null ? null : mySecurityLevelManager.getSecurityLevel(argument);
        }
      };

      // The security mapper chains source level id to level, level to name, and name to the id of
      // the visible target level with that name.
      Map<String, Long> targetSecurities = JiraFunc.SECURITY_LEVEL_NAME
        .mapInto(getUsersSecurityLevels(targetProject), new HashMap<String, Long>(), JiraFunc.SECURITY_LEVEL_ID);

      mySecurityMapper = securityGetter
        .supply(JiraFunc.SECURITY_LEVEL_NAME)
        .supply(La.fromMap(targetSecurities, Long.class));
    }


    /**
     * Both options are read once per run and used by copyIssueFields.
     */
    private void prepareTimeTracking() {
      myTimeTrackingEnabled = myApplicationProperties.getOption("jira.option.timetracking");
      myTimeTrackingLegacyMode = myApplicationProperties.getOption("jira.timetracking.estimates.legacy.behaviour");
    }


    /**
     * The epic link custom field is remembered only for Jira Agile from version 6.1, so
     * copyCustomFields can skip it; epic membership is copied instead by CloneProcess through the
     * epic service.
     */
    private void prepareGhEpicLinkCf() {
      if (myGreenHopperIntegration.getGreenHopperVersion() >= GreenHopperIntegration.GH_6_1) {
        CustomField epicLinkCf = myGreenHopperIntegration.getEpicLinkCustomField();
        if (epicLinkCf != null)
          myGhEpicLinkCfId = epicLinkCf.getId();
      }
    }


    private boolean validateIssues() throws CloneCancelled {
      // Cleared so each run logs the first stack trace again for every failing field.
      myErrorCFs.clear();
      boolean success = true;
      for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
        checkNotCancelled();
        if (!validateIssue(data))
          success = false;
        myProgressSink.increment();
      }
      return success;
    }


    /**
     * Missing parameters fall back to Jira's defaults and screen configuration is ignored, so
     * fields not on the create screen can still be set.
     */
    private boolean validateIssue(IssueClonerState.IssueData data) {
      Issue source = data.source;

      IssueInputParameters iip = myIssueService.newIssueInputParameters();
      iip.setApplyDefaultValuesWhenParameterNotProvided(true);
      iip.setSkipScreenCheck(true);

      // The resolution is explicitly left unset and is not copied from the source.
      iip.setResolutionId(null);

      Project targetProject = myState.getTargetProject();
      if (targetProject != null) {
        iip.setProjectId(targetProject.getId());
        mapComponents(source, iip);
        mapVersions(source, iip);
        mapSecurityLevel(source, iip);
      } else {
        // Same-project mode copies ids directly; versions are limited to those passing
        // VERSION_ACTIVE.
        iip.setProjectId(source.getProjectObject().getId());
        iip.setComponentIds(JiraFunc.PROJECTCONSTANT_ID.array(source.getComponentObjects()));
        iip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(source.getAffectedVersions())));
        iip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(source.getFixVersions())));
        iip.setSecurityLevelId(source.getSecurityLevelId());
      }
      setSummary(source, iip);
      setReporter(source, iip);
      setAssignee(source, iip);
      // Must run before copyCustomFields, which filters custom fields by the issue type id set
      // here.
      copyIssueFields(source, iip);
      copyLabels(source, iip);
      copyCustomFields(source, iip);
      // todo remaining fields?

      IssueService.CreateValidationResult vr = validateParameters(data, iip);
      // The result is stored even when invalid, but CloneProcess runs only after a fully
      // successful validation, so every stored result it uses is valid.
      data.validationResult = vr;
      if (!vr.isValid())
        appendErrors(source, vr.getErrorCollection());
      return vr.isValid();
    }


    private void mapComponents(Issue source, IssueInputParameters iip) {
      Collection<ProjectComponent> components = source.getComponentObjects();
      if (!components.isEmpty()) {
        Long[] mapped = myComponentMapper.array(components, false);
        if (mapped.length > 0)
          iip.setComponentIds(mapped);
      }
    }


    private void mapVersions(Issue source, IssueInputParameters iip) {
      Collection<Version> versions = source.getFixVersions();
      if (!versions.isEmpty()) {
        Long[] mapped = myVersionMapper.array(versions, false);
        if (mapped.length > 0)
          iip.setFixVersionIds(mapped);
      }
      versions = source.getAffectedVersions();
      if (!versions.isEmpty()) {
        Long[] mapped = myVersionMapper.array(versions, false);
        if (mapped.length > 0)
          iip.setAffectedVersionIds(mapped);
      }
    }


    private void mapSecurityLevel(Issue source, IssueInputParameters iip) {
      // A null result, meaning no source level or no visible target level with that name, leaves
      // the level to the default handling.
      Long mapped = mySecurityMapper.la(source.getSecurityLevelId()); // can be null
      if (mapped != null)
        iip.setSecurityLevelId(mapped);
    }


    private void setSummary(Issue source, IssueInputParameters iip) {
      String summary = source.getSummary();
      String prefix = myState.getParams().getSummaryPrefix();
      String suffix = myState.getParams().getSummarySuffix();
      // abbreviate the summary if it is too long
      iip.setSummary(makeSummary(prefix, summary, suffix, SummaryField.MAX_LEN));
    }


    /**
     * The source reporter is copied only where the user holds the permission checked here;
     * otherwise the current user becomes the reporter. Without a target project, the source
     * project is checked.
     */
    private void setReporter(Issue source, IssueInputParameters iip) {
      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        targetProject = source.getProjectObject();
      User user = myState.getUser();
      if (myHelper.hasPermission(30, targetProject, user)) {
        User reporter = StructureUtil.getUserObject(source.getReporter());
        iip.setReporterId(reporter == null ? null : reporter.getName());
      } else {
        iip.setReporterId(user == null ? null : user.getName());
      }
    }


    /**
     * An assignee who may not be assigned in the project is left unset, so the default handling of
     * the input parameters applies.
     */
    private void setAssignee(Issue source, IssueInputParameters iip) {
      User assignee = StructureUtil.getUserObject(source.getAssigneeUser());
      if (assignee == null)
        return;

      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        targetProject = source.getProjectObject();

      if (myHelper.hasPermission(17, targetProject, assignee))
        iip.setAssigneeId(assignee.getName());
    }


    private void copyIssueFields(Issue source, IssueInputParameters iip) {
      IssueType issueType = source.getIssueTypeObject();
      if (issueType != null)
        iip.setIssueTypeId(issueType.getId());
      Priority priority = source.getPriorityObject();
      if (priority != null)
        iip.setPriorityId(priority.getId());
      iip.setDescription(source.getDescription());
      iip.setEnvironment(source.getEnvironment());

      Timestamp dueDate = source.getDueDate();
      if (dueDate != null)
        iip.setDueDate(myDateFieldFormat.formatDatePicker(dueDate));

      // Estimates are copied only when time tracking is on and duration formatting is available.
      if (myTimeTrackingEnabled && myDurationUtils != null) {
        long originalEstimate = StructureUtil.nnl(source.getOriginalEstimate());
        long remainingEstimate = StructureUtil.nnl(source.getEstimate());
        // In legacy mode a single original estimate is set, taken from the original or else the
        // remaining estimate. Example: original 0 and remaining 7200 give an original estimate of
        // 7200 formatted as text. In the other mode, whichever of the two is positive is set, or
        // both when both are positive.
        long estimate = originalEstimate > 0 ? originalEstimate : remainingEstimate;
        if (estimate > 0) {
          if (myTimeTrackingLegacyMode) {
            // set original = original OR remaining
            iip.setOriginalEstimate(formatDuration(estimate));
          } else {
            if (originalEstimate > 0 && remainingEstimate <= 0)
              iip.setOriginalEstimate(formatDuration(originalEstimate));
            else if (originalEstimate <= 0 && remainingEstimate > 0)
              iip.setRemainingEstimate(formatDuration(remainingEstimate));
            else if (originalEstimate > 0 && remainingEstimate > 0)
              iip.setOriginalAndRemainingEstimate(formatDuration(originalEstimate), formatDuration(remainingEstimate));
            // else both are zero => do nothing
          }
        }
      }

      // todo other standard fields?
    }


    private String formatDuration(long estimate) {
      return myDurationUtils.getShortFormattedDuration(estimate, DURATION_LOCALE);
    }


    /**
     * The clone gets the union of the source's labels and the extra labels, passed as an action
     * parameter under the labels field id.
     */
    private void copyLabels(Issue source, IssueInputParameters iip) {
      Set<Label> sourceLabels = source.getLabels();
      Set<String> labels = JiraFunc.LABEL_LABEL.hashSet(sourceLabels);
      if (myLabels != null)
        labels.addAll(myLabels);
      if (!labels.isEmpty())
        iip.getActionParameters().put(SystemSearchConstants.forLabels().getFieldId(),
          labels.toArray(new String[labels.size()]));
    }


    /**
     * Copies the source's custom field values as action parameters. In target mode, fields the
     * target lacks for the chosen issue type are skipped, and the epic link field is always
     * skipped. A failure adds a warning for the issue but does not fail its validation.
     */
    private void copyCustomFields(Issue source, IssueInputParameters iip) {
      List<CustomField> customFields = myCustomFieldManager.getCustomFieldObjects(source);
      cf_loop:
      for (CustomField cf : customFields) {
        if (myTargetCFs != null) {
          // When the issue type has no entry in myTargetCFs, nothing is filtered.
          Set<String> cfs = myTargetCFs.get(iip.getIssueTypeId());
          if (cfs != null && !cfs.contains(cf.getId()))
            continue cf_loop;
        }

        // exclude the epic link custom field
        {
          if (myGhEpicLinkCfId != null && myGhEpicLinkCfId.equals(cf.getId()))
            continue cf_loop;
        }

        try {
          Util.reconstructActionParametersForCustomFieldValue(iip, source, cf);
        } catch (RuntimeException e) {
          String cfName = cf.getName() + " (" + cf.getId() + ")";
          String issue = source.getKey() + " (" + source.getId() + ")";
          String message = "Error reconstructing CF parameters for field " + cfName + " of issue " + issue;
          // The first failure of a field logs its stack trace as a warning; later failures log it
          // only at DEBUG level, or the message alone.
          if (myErrorCFs.add(cf.getId())) {
            issueWarning(source, cfName, e, "cf-copy-error");
            if (logger.isDebugEnabled())
              message += ", subsequent stack traces for this field will be logged at DEBUG level";
            else
              message += ", enable DEBUG logging to log subsequent stack traces for this field";
            logger.warn(message, e);
          } else {
            issueWarning(source, cfName, null, "cf-copy-error");
            if (logger.isDebugEnabled())
              logger.debug(message, e);
            else
              logger.warn(message);
          }
        }
      }
    }


    private IssueService.CreateValidationResult validateParameters(IssueClonerState.IssueData data,
      IssueInputParameters iip)
    {
      // Sub-tasks are validated as sub-task creations under a parent id. In target mode,
      // checkAllSubTaskParentsAreClonedTo has already passed, and doCreateIssue sets the actual
      // parent on the validated issue before it is created.
      if (data.subtask) {
        Long parentId = data.source.getParentId();
        if (myState.getTargetProject() != null) {
          // the parent is cloned too, so a placeholder parent id is used
          assert isCloning(parentId);
          parentId = 1L;
        }
        return myIssueService.validateSubTaskCreate(UserCompat.from(myState.getUser()), parentId, iip);
      }
      return myIssueService.validateCreate(UserCompat.from(myState.getUser()), iip);
    }


    public String toString() {
      return "Issue validation";
    }
  }


  /**
   * Creates each clone from its stored validation result, then copies comments, attachments, links
   * and watchers. At the end it applies the collected epic memberships and links each clone to its
   * source.
   */
  private class CloneProcess extends BaseProcess {
    private long myCloneLinkTypeId;
    private long mySystemCloneLinkTypeId;
    private EpicServiceWrapper myEpicServiceWrapper;
    private IssueLinkType myGhEpicLinkType;
    private Map<Issue, Set<Issue>> myGhEpicMap;


    private CloneProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }


    protected void doExecute() throws CloneCancelled {
      beginStep(IssueClonerState.Step.ISSUE_VALIDATION, IssueClonerState.Step.CLONE_ISSUES);

      myProgressSink.initialize(1000);
      myProgressSink.setActivity(getText("s.issue-cloner.activity.clone-issues"));

      // Link type for the clone-to-source links; 0 means none are created. canClone also excludes
      // this type from copying.
      myCloneLinkTypeId = Math.max(0, myState.getLinkTypeId());
      IssueLinkType cloneLinkType = getSystemCloneLinkType();
      // Links of the system clone type are never copied, so clones of clones do not inherit links
      // of that type.
      if (cloneLinkType != null)
        mySystemCloneLinkTypeId = Math.max(0, StructureUtil.nnl(cloneLinkType.getId()));

      if (myState.isCloneLinks())
        prepareGhEpicLinking();
      ProgressSink cloneSink;
      ProgressSink epicSink = null;
      ProgressSink linkSink = null;
      // Progress out of 1000: cloning gets 600 or 800, and the epic and link stages get 200 each
      // when they run.
      if (myCloneLinkTypeId > 0 && myGhEpicMap != null) {
        cloneSink = myProgressSink.delegate(600);
        epicSink = myProgressSink.delegate(200);
        linkSink = myProgressSink.delegate(200);
      } else if (myCloneLinkTypeId > 0) {
        cloneSink = myProgressSink.delegate(800);
        linkSink = myProgressSink.delegate(200);
      } else if (myGhEpicMap != null) {
        cloneSink = myProgressSink.delegate(800);
        epicSink = myProgressSink.delegate(200);
      } else
        cloneSink = myProgressSink.delegate(1000);
      // The finally block makes sure epic memberships and clone-to-source links are applied for
      // the issues cloned before a failure or cancellation. Each stage is guarded on its own, so
      // one failing does not skip the other. A CloneCancelled still propagates after them to
      // BaseProcess.execute.
      try {
        boolean success = false;
        try {
          success = cloneIssues(cloneSink);
        } finally {
          try {
            commitGhEpicLinks(epicSink);
          } catch (Exception e) {
            logger.warn("Error committing GH epic links", e);
          }
          try {
            linkClonesToSources(linkSink);
          } catch (Exception e) {
            logger.warn("Error linking clones to sources", e);
          }
        }
        myState.getResult().setSuccess(success);
      } finally {
        myProgressSink.complete();
      }
    }


    /**
     * Epic membership copying needs Jira Agile 6.1 or later and a resolved epic service. Otherwise
     * myGhEpicMap stays null, and epic links are neither recognised nor copied.
     */
    private void prepareGhEpicLinking() {
      if (myGreenHopperIntegration.getGreenHopperVersion() >= GreenHopperIntegration.GH_6_1) {
        myGhEpicLinkType = myGreenHopperIntegration.getEpicLinkType();
        myEpicServiceWrapper = myGreenHopperIntegration.getEpicServiceWrapper();
        if (!myEpicServiceWrapper.isResolved()) {
          logger.warn("Cannot clone GH Epic links, EpicServiceWrapper is not resolved");
          myGhEpicLinkType = null;
          myEpicServiceWrapper = null;
          myGhEpicMap = null;
        } else
          myGhEpicMap = new HashMap<Issue, Set<Issue>>();
      }
    }


    /**
     * Indexing and notifications are turned off around each single clone and turned back on in
     * finally, even when creation throws. The creation event and the link events are dispatched
     * only after they are re-enabled.
     */
    private boolean cloneIssues(ProgressSink progressSink) throws CloneCancelled {
      progressSink.initialize(myState.getIssueCount());
      boolean success = true;

      try {
        List<JiraChangeEvent> events = new ArrayList<JiraChangeEvent>();
        for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
          checkNotCancelled();

          ImportUtils.setIndexIssues(false);
          ImportUtils.setEnableNotifications(false);

          Issue clone = null;
          try {
            clone = cloneIssue(data, events);
          } finally {
            ImportUtils.setIndexIssues(true);
            ImportUtils.setEnableNotifications(true);
          }

          if (clone != null) {
            sendNotifications(clone, events);
            // The event list is shared across issues and must be cleared after each dispatch. A
            // failed clone adds no events, because cloneIssue returns before copying links.
            events.clear();
          } else {
            success = false;
          }

          progressSink.increment();
        }
      } finally {
        progressSink.complete();
      }

      return success;
    }


    /**
     * A failed creation is recorded with new id 0, and data.clone stays null, so later link stages
     * and sub-tasks see the issue as not cloned.
     */
    private MutableIssue cloneIssue(IssueClonerState.IssueData data, List<JiraChangeEvent> events) {
      Issue source = data.source;
      MutableIssue clone = doCreateIssue(data);
      if (clone == null) {
        myState.getResult().addNewIssueId(source.getId(), 0L);
        return null;
      }
      data.clone = clone;
      myState.getResult().addNewIssueId(source.getId(), clone.getId());

      if (myState.isCloneComments())
        cloneComments(source, clone);
      if (myState.isCloneAttachments() && myAttachmentManager.attachmentsEnabled())
        cloneAttachments(source, clone);
      if (myState.isCloneLinks() && myIssueLinkManager.isLinkingEnabled())
        cloneIssueLinks(source, clone, events);
      if (myState.isCloneWatchers() && myWatcherManager.isWatchingEnabled())
        cloneWatchers(source, clone);

      return clone;
    }


    /**
     * Sub-task parents are resolved here. If the parent was cloned, the clone's parent becomes the
     * parent's clone; if the parent's clone failed, the sub-task fails; if the parent is not being
     * cloned, the original parent is kept. This depends on parents being processed before their
     * sub-tasks, so that the parent's clone already exists.
     */
    private MutableIssue doCreateIssue(IssueClonerState.IssueData data) {
      IssueService.CreateValidationResult vr = data.validationResult;
      assert vr.isValid();

      Long parentId = null;
      Issue parentObject = null;
      if (data.subtask) {
        parentId = data.source.getParentId();
        parentObject = data.source.getParentObject();

        IssueClonerState.IssueData parentData = myState.getIssueData(parentId);
        if (parentData != null) {
          if (parentData.clone == null) {
            // parent NOT cloned
            issueError(data.source, null, "parent-not-cloned", parentObject.getKey());
            logger.warn("Cannot clone sub-task " + data.source.getId() + ": parent not cloned");
            return null;
          }
          parentId = parentData.clone.getId();
          parentObject = parentData.clone;
        }

        // set the parent issue explicitly
        vr.getIssue().setParentObject(parentObject);
        vr.getIssue().setParentId(parentId);
      }

      IssueService.IssueResult ir = myIssueService.create(UserCompat.from(myState.getUser()), vr);
      MutableIssue clone = ir.getIssue();

      // The sub-task link is created explicitly. A failure there is only logged, and the issue
      // still counts as cloned.
      if (ir.isValid() && data.subtask) {
        assert clone != null;
        try {
          mySubTaskManager.createSubTaskIssueLink(parentObject, clone, UserCompat.from(myState.getUser()));
        } catch (Exception e) {
          logger.warn(String.format("Error creating sub-task link between %s (%s) and %s (%s)",
            parentObject == null ? null : parentObject.getKey(),
            parentObject == null ? null : parentObject.getId(),
            clone.getKey(), clone.getId()), e);
        }
      }

      // ir.getIssue() may be non-null even when the result is invalid, so null is returned then
      // and the caller does not treat it as a clone.
      if (!ir.isValid()) {
        appendErrors(data.source, ir.getErrorCollection());
        logger.warn("Error cloning issue " + data.source.getId());
        return null;
      }

      return clone;
    }


    /**
     * Copies each comment with its author, visibility and timestamps, but only into projects where
     * comment permission was recorded during input validation.
     */
    private void cloneComments(Issue source, Issue clone) {
      if (!myState.isCanCommentProject(clone.getProjectObject()))
        return;
      List<Comment> comments = myCommentManager.getComments(source);
      for (Comment comment : comments) {
        myCommentManager.create(clone, comment.getAuthor(), comment.getUpdateAuthor(), comment.getBody(),
          comment.getGroupLevel(), comment.getRoleLevelId(),
          comment.getCreated(), comment.getUpdated(), false, false);
      }
    }


    /**
     * Copies each readable attachment file under its name and MIME type, with the current user as
     * author and the current time as creation time. Missing or unreadable files and Jira errors
     * give a warning for that attachment only.
     */
    private void cloneAttachments(Issue source, Issue clone) {
      if (!myState.isCanAttachProject(clone.getProjectObject()))
        return;
      List<Attachment> attachments = myAttachmentManager.getAttachments(source);
      for (Attachment attachment : attachments) {
        File file = AttachmentUtils.getAttachmentFile(attachment);
        if (!file.exists() || !file.canRead()) {
          logger.warn("Could not clone attachment with id '" + attachment.getId()
            + "' and file path '" + file.getAbsolutePath()
            + "' for issue with id '" + clone.getId()
            + "' and key '" + clone.getKey()
            + "', because the file path " + (file.exists() ? "is not readable." : "does not exist."));
          issueWarning(clone, null, null,
            file.exists() ? "attachment-file-unreadable" : "attachment-file-not-found",
            source.getKey(), attachment.getFilename());
          continue;
        }
        try {
          String userKey = myState.getUserKey();
          String userName = StructureUtil.getUserNameByKey(userKey);
          myAttachmentManager.createAttachmentCopySourceFile(file,
            attachment.getFilename(), attachment.getMimetype(),
            userName, clone, Collections.emptyMap(),
            new Timestamp(System.currentTimeMillis()));
        } catch (AttachmentException e) {
          logger.warn("Could not clone attachment with id '" + attachment.getId()
            + "' and file path '" + file.getAbsolutePath()
            + "' for issue with id '" + clone.getId()
            + "' and key '" + clone.getKey() + "'.", e);
          issueWarning(clone, null, e, "attachment-jira-error",
            source.getKey(), attachment.getFilename(), e.getLocalizedMessage());
        }
      }
    }


    /**
     * Copies the source's ordinary links onto the clone, redirecting endpoints that are themselves
     * being cloned (see getCloneIfCloning). A link is created when the user may link either
     * endpoint. Epic links are not created here but collected into myGhEpicMap, keyed by the epic,
     * and only when the user may edit both issues.
     */
    private void cloneIssueLinks(Issue source, Issue clone, List<JiraChangeEvent> events) {
      long cloneId = StructureUtil.nnl(clone.getId());
      if (cloneId <= 0) {
        logger.warn("Clone with bad id in cloneIssueLinks");
        return;
      }

      boolean canLinkClone = myState.canLink(clone);
      boolean canEditClone = myState.canEdit(clone);
      BulkLinkProcessor.BulkLinkTransaction tx = null;
      for (IssueLink link : myIssueLinkManager.getOutwardLinks(source.getId())) {
        // An outward epic link makes the source the epic, so its clone becomes the key and the
        // linked issue becomes a member.
        if (isGhEpicLink(link)) {
          Issue dest = getCloneIfCloning(link.getDestinationObject());
          if (dest != null && canEditClone && myState.canEdit(dest)) {
            Set<Issue> issues = myGhEpicMap.get(clone);
            if (issues == null) {
              issues = new HashSet<Issue>();
              myGhEpicMap.put(clone, issues);
            }
            issues.add(dest);
          }
        } else if (canClone(link)) {
          long linkTypeId = StructureUtil.nnl(link.getLinkTypeId());
          Issue dest = getCloneIfCloning(link.getDestinationObject());
          if (dest != null && (canLinkClone || myState.canLink(dest))) {
            long destId = StructureUtil.nnl(dest.getId());
            if (linkTypeId > 0 && destId > 0) {
              // The bulk transaction is opened only when the first link is to be created, and
              // committed once after both loops.
              if (tx == null) tx = myLinkProcessor.begin(myState.getUser());
              tx.createLink(linkTypeId, cloneId, destId);
              events.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, linkTypeId, cloneId, destId));
            }
          }
        }
      }
      for (IssueLink link : myIssueLinkManager.getInwardLinks(source.getId())) {
        // An inward epic link makes the clone a member of the epic on the other end, or of that
        // epic's clone.
        if (isGhEpicLink(link)) {
          Issue src = getCloneIfCloning(link.getSourceObject());
          if (src != null && canEditClone && myState.canEdit(src)) {
            Set<Issue> issues = myGhEpicMap.get(src);
            if (issues == null) {
              issues = new HashSet<Issue>();
              myGhEpicMap.put(src, issues);
            }
            issues.add(clone);
          }
        } else if (canClone(link)) {
          long linkTypeId = StructureUtil.nnl(link.getLinkTypeId());
          Issue src = getCloneIfCloning(link.getSourceObject());
          if (src != null && (canLinkClone || myState.canLink(src))) {
            long srcId = StructureUtil.nnl(src.getId());
            if (linkTypeId > 0 && srcId > 0) {
              if (tx == null) tx = myLinkProcessor.begin(myState.getUser());
              tx.createLink(linkTypeId, srcId, cloneId);
              events.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, linkTypeId, srcId, cloneId));
            }
          }
        }
      }
      if (tx != null) tx.commit();

      // Remote links are copied as new records, with the id cleared and the issue id set to the
      // clone, and only when the user may link the clone.
      if (canLinkClone) {
        for (RemoteIssueLink link : myRemoteLinkManager.getRemoteIssueLinksForIssue(source)) {
          link = new RemoteIssueLinkBuilder(link).id(null).issueId(clone.getId()).build();
          try {
            myRemoteLinkManager.createRemoteIssueLink(link, myState.getApplicationUser());
          } catch (CreateException e) {
            issueWarning(clone, null, e, "remote-link-jira-error",
              source.getKey(), link.getTitle(), e.getLocalizedMessage());
          }
        }
      }
    }


    private boolean isGhEpicLink(IssueLink link) {
      return myGhEpicLinkType != null
        && StructureUtil.nnl(myGhEpicLinkType.getId()) == StructureUtil.nnl(link.getLinkTypeId());
    }


    /**
     * System links and links of the requested or system clone type are not copied.
     */
    private boolean canClone(IssueLink link) {
      if (link.isSystemLink())
        return false;

      long linkTypeId = StructureUtil.nnl(link.getLinkTypeId());

      // clone links are not copied
      return linkTypeId > 0 && linkTypeId != myCloneLinkTypeId && linkTypeId != mySystemCloneLinkTypeId;
    }


    /**
     * Watchers are copied only into projects where the user may edit watchers, as recorded during
     * input validation.
     */
    private void cloneWatchers(Issue source, Issue clone) {
      if (!myState.isCanEditWatchersProject(clone.getProjectObject()))
        return;
      Collection<ApplicationUser> watchers = myWatcherManager.getWatchers(source, myState.getLocale());
      for (ApplicationUser watcher : watchers)
          myWatcherManager.startWatching(watcher, clone);
    }


    /**
     * The creation event sends mail only for projects chosen in checkCanDisableMailNotifications.
     * A failure there is logged, and the link events are still reported through the event bridge.
     */
    private void sendNotifications(Issue clone, List<JiraChangeEvent> events) {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("eventsource", "workflow");

      try {
        myIssueEventManager.dispatchEvent(EventType.ISSUE_CREATED_ID, clone, params, UserCompat.from(myState.getUser()),
          myState.isSendMailProject(clone.getProjectObject()));
      } catch (Exception e) {
        logger.warn("Error sending \"issue created\" notification for "
          + StructureUtil.getDebugIssueString(clone), e);
      }

      for (JiraChangeEvent event : events) {
        myIssueEventBridge.reportEvent(event);
      }
    }


    /**
     * Sets each epic's collected members through the epic service. The map is cleared to null
     * afterwards, so a second call does nothing. The progress total is at least 1, so an empty map
     * still gives a valid range.
     */
    private void commitGhEpicLinks(ProgressSink progressSink) {
      if (myGhEpicMap == null)
        return;
      progressSink.initialize(Math.max(myGhEpicMap.size(), 1));
      try {
        if (!myGhEpicMap.isEmpty() && !myEpicServiceWrapper.isResolved()) {
          logger.warn("Cannot clone GH Epic links, EpicServiceWrapper is not resolved");
          globalWarning("gh-epic-service-unresolved");
          return;
        }
        for (Map.Entry<Issue, Set<Issue>> e : myGhEpicMap.entrySet()) {
          Issue epic = e.getKey();
          Set<Issue> issues = e.getValue();
          if (!issues.isEmpty()) {
            boolean success = myEpicServiceWrapper.setEpic(myState.getUser(), epic, issues);
            if (!success) {
              logger.warn("Could not add " + issues.size() + " issues to epic " + StructureUtil.getDebugIssueString(epic));
              issueWarning(epic, null, null, "gh-epic-service-error", String.valueOf(issues.size()));
            }
          }
          progressSink.increment();
        }
      } finally {
        progressSink.complete();
        myGhEpicMap = null;
      }
    }


    /**
     * Creates one link per successfully cloned issue in a single transaction. With isInwardLink,
     * the link goes from source to clone; otherwise it goes from clone to source. A link is
     * created when the user may link either issue.
     */
    private void linkClonesToSources(ProgressSink progressSink) {
      if (myCloneLinkTypeId <= 0)
        return;

      boolean inward = myState.getParams().isInwardLink();

      progressSink.initialize(2 * myState.getIssueCount());

      try {
        BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(myState.getUser());
        for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
          if (data != null && data.source != null && data.clone != null) {
            long linkSrc = StructureUtil.nnl(inward ? data.source.getId() : data.clone.getId());
            long linkDst = StructureUtil.nnl(inward ? data.clone.getId() : data.source.getId());
            if (linkSrc > 0 && linkDst > 0)
              if (myState.canLink(data.source) || myState.canLink(data.clone))
                tx.createLink(myCloneLinkTypeId, linkSrc, linkDst);
          }
          progressSink.increment();
        }
        tx.commit();
      } finally {
        progressSink.complete();
      }
    }


    public String toString() {
      return "Issue cloning";
    }
  }


  /**
   * Control-flow exception that fails input validation after the errors have been added as
   * messages. It keeps any cause for the log.
   */
  private static class CloneFailure extends Exception {
    public CloneFailure() { super(); }


    public CloneFailure(Throwable cause) { super(cause); }


    /**
     * Returning this skips recording a stack trace, which is not needed for this control-flow
     * exception.
     */
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }


  /**
   * Thrown by checkNotCancelled and handled only in BaseProcess.execute.
   */
  private static class CloneCancelled extends Exception { }


  /**
   * Pairs a project with an issue type, compared by their ids, so equal pairs from different
   * issues collapse in a set. The hash is computed once from both ids.
   */
  private static class PtPair {
    final Project project;
    final IssueType type;

    private final int myHashCode;


    public PtPair(Project project, IssueType type) {
      this.project = project;
      this.type = type;
      myHashCode = HashCode.append(HashCode.append(0, project.getId()), type.getId());
    }


    public int hashCode() {
      return myHashCode;
    }


    public boolean equals(Object o) {
      if (!(o instanceof PtPair))
        return false;
      PtPair that = (PtPair) o;
      return Equals.equals(project.getId(), that.project.getId())
        && Equals.equals(type.getId(), that.type.getId());
    }
  }
}
