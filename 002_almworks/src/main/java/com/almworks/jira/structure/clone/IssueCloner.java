/*
 * Clones a batch of Jira issues in three calls that must come in order: validateInput, then
 * validateIssues, then cloneIssues. All three share one IssueClonerState, and
 * BaseProcess.beginStep checks its step and its success flag before each call. Input validation
 * checks permissions and options and loads the source issues, adding sub-tasks and selected epics;
 * blocking problems become errors, while softer ones become warnings or switch an option off.
 * Issue validation builds and validates creation parameters for each issue, and with a target
 * project it maps components, versions, security levels and select options by name. The clone step
 * creates the issues, copies comments, attachments, links and watchers, sets epic links, and
 * finally links each clone to its source.
 */
package com.almworks.jira.structure.clone;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.process.ProgressSink;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.IssueLinksUtil;
import com.almworks.jira.structure.integration.stagil.StagilIntegration;
import com.almworks.jira.structure.util.AttachmentAdapter;
import com.almworks.jira.structure.util.Equals;
import com.almworks.jira.structure.util.HashCode;
import com.almworks.jira.structure.util.HiddenLinksHelper;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.issuelink.BulkLinkProcessor;
import com.almworks.structure.commons.issuelink.IssueLinksBulkSource;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.almworks.structure.commons.util.JiraFieldUtils;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.issue.IssueEventManager;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.AttachmentError;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.ConfigurableField;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.SummaryField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigSchemeManager;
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
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectConstant;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.DateFieldFormat;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.ImportUtils;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.util.collect.MultiMap;
import com.atlassian.jira.util.collect.MultiMaps;
import com.opensymphony.util.TextUtils;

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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.util.StructureUtil.nn;
import static com.almworks.jira.structure.api.util.StructureUtil.nnl;
import static java.lang.String.format;

/**
 * A set of routines to check clone params and clone issues.
 */
public class IssueCloner {
  private static final Logger logger = LoggerFactory.getLogger(IssueCloner.class);
  /**
   * Fixed locale passed to formatDuration, so the estimate text given to the input parameters is
   * built the same way for every user.
   */
  private static final Locale DURATION_LOCALE = Locale.US;
  /**
   * Element converters used by the custom-field code below: OBJECT_OPTION and OBJECT_VERSION take
   * raw field values as options or versions, and OBJECT_OPTION_NAME goes on to the option's name
   * through JiraFunc.OPTION_NAME.
   */
  private static final La<Object, Option> OBJECT_OPTION = La.cast(Option.class);
  private static final La<Object, String> OBJECT_OPTION_NAME = OBJECT_OPTION.supply(JiraFunc.OPTION_NAME);
  private static final La<Object, Version> OBJECT_VERSION = La.cast(Version.class);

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
  private final FieldConfigSchemeManager myFieldConfigSchemeManager;
  private final FieldLayoutManager myFieldLayoutManager;
  private final IssueSecurityLevelManager mySecurityLevelManager;
  private final CommentManager myCommentManager;
  private final AttachmentManager myAttachmentManager;
  private final AttachmentAdapter myAttachmentAdapter;
  private final WatcherManager myWatcherManager;
  private final JiraDurationUtils myDurationUtils;
  private final DateFieldFormat myDateFieldFormat;
  private final IssueEventManager myIssueEventManager;
  private final StructurePluginHelper myHelper;
  private final BulkLinkProcessor myLinkProcessor;
  private final IssueEventBridge myIssueEventBridge;
  private final GreenHopperIntegration myGreenHopperIntegration;
  private final StagilIntegration myStagilIntegration;
  private final HiddenLinksHelper myHiddenLinksHelper;
  private final IssueLinksBulkSource myLinkSource;
  // do not use directly, use getSystemCloneLinkType() method
  private String mySystemCloneLinkTypeName;
  // do not use directly, use getSystemCloneLinkType() method
  private IssueLinkType mySystemCloneLinkType;
  // Use only via #getGhHelper()
  private GhIntegrationHelper myGhHelper;

  /**
   * All collaborators are injected except JiraDurationUtils, which is looked up through
   * ComponentAccessor. If that lookup returns null, only an error is logged, and copyIssueFields
   * then skips copying estimates because it checks myDurationUtils for null.
   */
  public IssueCloner(ApplicationProperties applicationProperties, PermissionManager permissionManager,
    ProjectManager projectManager, IssueManager issueManager, IssueService issueService,
    SubTaskManager subTaskManager, IssueLinkTypeManager linkTypeManager, IssueLinkManager issueLinkManager,
    RemoteIssueLinkManager remoteLinkManager, FieldManager fieldManager, CustomFieldManager customFieldManager,
    FieldConfigSchemeManager fieldConfigSchemeManager, FieldLayoutManager fieldLayoutManager,
    IssueSecurityLevelManager securityLevelManager, CommentManager commentManager, AttachmentManager attachmentManager,
    AttachmentAdapter attachmentAdapter, WatcherManager watcherManager,
    DateFieldFormat dateFieldFormat, IssueEventManager issueEventManager, StructurePluginHelper helper,
    BulkLinkProcessor linkProcessor, IssueEventBridge issueEventBridge, 
    GreenHopperIntegration greenHopperIntegration, StagilIntegration stagilIntegration,
    HiddenLinksHelper hiddenLinksHelper, IssueLinksBulkSource linkSource)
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
    myFieldConfigSchemeManager = fieldConfigSchemeManager;
    myFieldLayoutManager = fieldLayoutManager;
    mySecurityLevelManager = securityLevelManager;
    myCommentManager = commentManager;
    myAttachmentManager = attachmentManager;
    myAttachmentAdapter = attachmentAdapter;
    myWatcherManager = watcherManager;
    myDateFieldFormat = dateFieldFormat;
    myIssueEventManager = issueEventManager;
    myHelper = helper;
    myLinkProcessor = linkProcessor;
    myIssueEventBridge = issueEventBridge;
    myGreenHopperIntegration = greenHopperIntegration;
    myStagilIntegration = stagilIntegration;
    myHiddenLinksHelper = hiddenLinksHelper;
    myLinkSource = linkSource;
    myDurationUtils =
      ComponentAccessor.getComponent(JiraDurationUtils.class);
    if (myDurationUtils == null) logger.error("No JiraDurationUtils");
  }

  /**
   * First step. A fresh state is created with its result marked successful because beginStep
   * refuses to start a step while the result flag is false. The returned state must be passed to
   * validateIssues next.
   */
  public IssueClonerState validateInput(@NotNull LongList issueIds, @NotNull IssueClonerParams params,
    @NotNull ProgressSink progressSink)
  {
    IssueClonerState state = new IssueClonerState(issueIds, params);
    state.getResult().setSuccess(true);
    new InputValidationProcess(state, progressSink).execute();
    return state;
  }

  /**
   * Second step. beginStep throws IllegalStateException unless this state has just finished input
   * validation successfully; problems with single issues are recorded in the state's result, not
   * thrown.
   */
  public IssueClonerState validateIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progressSink) {
    new IssueValidationProcess(state, progressSink).execute();
    return state;
  }

  /**
   * Last step; it needs a state whose issue validation succeeded. The returned result carries the
   * new issue ids, the messages and the overall success flag.
   */
  public IssueClonerResult cloneIssues(@NotNull IssueClonerState state, @NotNull ProgressSink progressSink) {
    new CloneProcess(state, progressSink).execute();
    return state.getResult();
  }

  /**
   * Resolves the clone link type named by the application property and caches it. Among the types
   * returned for that name, the last one whose name matches exactly wins. When none is found the
   * field stays null, so the lookup repeats on the next call, and CloneProcess leaves
   * mySystemCloneLinkTypeId at 0.
   */
  public IssueLinkType getSystemCloneLinkType() {
    if (mySystemCloneLinkType == null) {
      String cloneLinkTypeName = getSystemCloneLinkTypeName();

      if (TextUtils.stringSet(cloneLinkTypeName)) {
        Collection<IssueLinkType> cloneIssueLinkTypes =
          myLinkTypeManager.getIssueLinkTypesByName(cloneLinkTypeName);

        if (cloneIssueLinkTypes != null && !cloneIssueLinkTypes.isEmpty()) {
          for (IssueLinkType linkType : cloneIssueLinkTypes) {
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
   * The property is read once and cached; a null read is not cached, so it is read again on the
   * next call.
   */
  private String getSystemCloneLinkTypeName() {
    if (mySystemCloneLinkTypeName == null) {
      mySystemCloneLinkTypeName = myApplicationProperties.getDefaultBackedString("jira.clone.linktype.name");
    }

    return mySystemCloneLinkTypeName;
  }

  /**
   * Built lazily and kept for the life of this cloner, so the epic field, epic link type and epic
   * issue type it captures are the ones present at first use.
   */
  private GhIntegrationHelper getGhHelper() {
    if (myGhHelper == null) {
      myGhHelper = new GhIntegrationHelper();
    }
    return myGhHelper;
  }

  /**
   * Options configured for the field in the given project and issue type context. It is meant only
   * for select-like fields, and the assertion checks this when assertions are enabled.
   */
  private List<Option> getEnumCFOptions(CustomField cf, Project project, IssueType type) {
    assert isEnumCustomField(cf) : cf;
    return getEnumCFOptions(
      myFieldConfigSchemeManager.getRelevantConfig(new IssueContextImpl(project, type), (ConfigurableField) cf));
  }

  /**
   * Finds the config item keyed "options" and flattens it one level, so each top-level option is
   * followed by its direct children. A parent Hardware with children Disk and RAM gives [Hardware,
   * Disk, RAM]. A null config, no such item or a value that is not a collection gives an empty
   * list.
   */
  private List<Option> getEnumCFOptions(FieldConfig config) {
    if (config != null) {
      Object options = config.getConfigItems().stream()
        .filter(item -> "options".equals(item.getObjectKey()))
        .findAny()
        .map(item -> item.getConfigurationObject(null))
        .orElse(null);
      if (options instanceof Collection) {
        List<Option> result = new ArrayList<>();
        for (Option o : OBJECT_OPTION.arrayList((Collection<Object>) options, false)) {
          result.add(o);
          result.addAll(o.getChildOptions());
        }
        return result;
      }
    }
    return Collections.emptyList();
  }

  /**
   * Single select, multi select and cascading select types count as enum fields; every option
   * check and option mapper below applies only to these.
   */
  private boolean isEnumCustomField(CustomField customField) {
    CustomFieldType cfType = customField.getCustomFieldType();
    return cfType instanceof SelectCFType || cfType instanceof MultiSelectCFType || cfType instanceof CascadingSelectCFType;
  }

  /**
   * Options currently set on the issue: one option, a collection of options, or the values of a
   * map. Any other value, null included, gives an empty list.
   */
  private List<Option> getEnumCFOptions(CustomField cf, Issue issue) {
    Object value = cf.getValue(issue);
    if (value instanceof Option) {
      return Collections.singletonList((Option) value);
    }
    if (value instanceof Collection<?>) {
      return OBJECT_OPTION.arrayList((Collection<Object>) value, false);
    }
    if (value instanceof Map<?, ?>) {
      return OBJECT_OPTION.arrayList(((Map<?, Object>) value).values(), false);
    }
    return Collections.emptyList();
  }

  private boolean isVersionCustomField(CustomField customField) {
    return customField.getCustomFieldType() instanceof VersionCFType;
  }

  /**
   * Versions held by a version custom field on the issue; a value that is not a collection gives
   * an empty list.
   */
  private List<Version> getVersions(CustomField cf, Issue issue) {
    Object value = cf.getValue(issue);
    if (value instanceof Collection<?>) {
      return OBJECT_VERSION.arrayList((Collection<Object>) value, false);
    }
    return Collections.emptyList();
  }

  /**
   * Custom fields configured for the project and issue type, kept only where the predicate holds.
   */
  private List<CustomField> getCustomFields(Project project, IssueType type, Predicate<CustomField> pred) {
    return myCustomFieldManager.getCustomFieldObjects(project.getId(), type.getId()).stream()
      .filter(pred).collect(Collectors.toList());
  }

  /**
   * Joins prefix, summary and suffix with single spaces and fits the result into the length limit,
   * which is never below 5. If more than 3 summary characters survive the cut, only the summary is
   * abbreviated: prefix Copy, summary Hello world and limit 12 give total 16 and a cut of 4, so
   * the summary shrinks to 7 and the result is Copy Hell.... Otherwise the whole string is
   * shortened in the middle, so Copy Hi with limit 5 becomes C...i.
   */
  static String makeSummary(String prefix, String summary, String suffix, Long longMaxLength) {
    if (StringUtils.isEmpty(prefix)) prefix = "";
    else prefix += " ";
    if (StringUtils.isEmpty(suffix)) suffix = "";
    else suffix = " " + suffix;

    // Taking the minimum with Integer.MAX_VALUE before the cast keeps a very large long limit from
    // overflowing into a negative int.
    int maxLength = (int) Math.min(nn(longMaxLength, 255L), Integer.MAX_VALUE);
    // never go below 5 characters
    maxLength = Math.max(maxLength, 5);

    int totalLength = prefix.length() + summary.length() + suffix.length();
    if (totalLength > maxLength) {
      int mustCut = totalLength - maxLength;
      if (summary.length() - mustCut > 3)
        summary = prefix + StringUtils.abbreviate(summary, summary.length() - mustCut) + suffix;
      else
        summary = StringUtils.abbreviateMiddle(prefix + summary + suffix, "...", maxLength);
    } else summary = prefix + summary + suffix;
    return summary;
  }



  /**
   * Shared frame for the three steps. It holds the state and the progress sink, turns cancellation
   * into a failed result, and offers helpers that turn short message keys into localized errors
   * and warnings stored in the state's result. Subclasses implement doExecute and start it with
   * beginStep.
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
     * Runs doExecute between start and finish log lines. Cancellation is caught here and recorded
     * as a failed result with a cancelled error; any other exception reaches the caller after the
     * finish line is logged.
     */
    public void execute() {
      myStartTime = System.currentTimeMillis();
      logger.info(this + " started, " + getIssueCountString());
      try {
        doExecute();
      } catch (CloneCancelled e) {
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
     * With a null key, the first argument is used as the text without lookup, as for messages
     * taken from Jira error collections or exception text.
     */
    protected void globalError(@Nullable String key, Object... args) {
      myState.getResult().addMessage(error(null, null, key, args));
    }

    protected void globalWarning(@Nullable String key, Object... args) {
      myState.getResult().addMessage(warning(null, null, null, key, args));
    }

    protected void issueError(@Nullable Object issue, @Nullable String field, @Nullable String key, Object... args) {
      myState.getResult().addMessage(error(issue, field, key, args));
    }

    protected void issueWarning(@Nullable Object issue, @Nullable String field, @Nullable Throwable exception,
      @Nullable String key, Object... args)
    {
      myState.getResult().addMessage(warning(issue, field, exception, key, args));
    }

    /**
     * The short key is turned into the issue-cloner error key before lookup. The issue argument
     * may be an Issue, an id or a key, and getIssueKey reduces it to a display key.
     */
    private IssueClonerMessage error(@Nullable Object issue, @Nullable String field, @Nullable String key,
      Object... args)
    {
      if (key != null) key = "s.issue-cloner.error.+" + key + "+";
      return new IssueClonerMessage(IssueClonerMessage.Severity.ERROR, getIssueKey(issue), field,
        getText(key, args), null);
    }

    private IssueClonerMessage warning(@Nullable Object issue, @Nullable String field,
      @Nullable Throwable exception, @Nullable String key, Object... args)
    {
      if (key != null) key = "s.issue-cloner.warning.+" + key + "+";
      return new IssueClonerMessage(IssueClonerMessage.Severity.WARNING, getIssueKey(issue), field,
        getText(key, args), exception);
    }

    /**
     * With a null key, args must hold at least one element, or args[0] throws.
     */
    protected String getText(@Nullable String key, Object... args) {
      if (key == null) {
        return String.valueOf(args[0]);
      } else {
        return Util.getText(myState.getLocale(), key, args);
      }
    }

    /**
     * An Issue gives its key, or its id as text when the key is not set yet; Long and String
     * values are shown as they are; anything else gives no key.
     */
    private String getIssueKey(@Nullable  Object issue) {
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
     * Enforces the step order INITIAL, INPUT_VALIDATION, ISSUE_VALIDATION, CLONE_ISSUES and
     * requires the previous step to have succeeded. It then marks the result failed and clears old
     * messages, so each doExecute must set success itself. A step that throws or stops early
     * leaves the state failed and blocks the next step.
     */
    protected void beginStep(IssueClonerState.Step expectedStep, IssueClonerState.Step newStep) {
      IssueClonerState.Step currentStep = myState.getStep();
      if (currentStep != expectedStep)
        throw new IllegalStateException("Expected step " + expectedStep + ", actual step " + currentStep);
      IssueClonerResult result = myState.getResult();
      if (!result.isSuccess())
        throw new IllegalStateException("Step " + expectedStep + " failed");
      myState.setStep(newStep);
      result.setSuccess(false);
      result.clearMessages();
    }

    /**
     * Copies Jira validation errors into the result. General messages have no field; for field
     * errors the field id is shown as the field's name when the field manager knows it.
     */
    protected void appendErrors(Object issue, ErrorCollection ec) {
      for (String error : ec.getErrorMessages())
        issueError(issue, null, null, error);
      for (Map.Entry<String, String> e : ec.getErrors().entrySet()) {
        String fieldName = e.getKey(); // this is field ID, find its name
        Field field = myFieldManager.getField(fieldName);
        if (field != null)
          fieldName = field.getName();
        issueError(issue, fieldName, null, e.getValue());
      }
    }


    /**
     * True when the issue id belongs to an issue in the batch being cloned.
     */
    protected boolean isCloning(Long issueId) {
      return issueId != null && myState.getIssueData(issueId) != null;
    }

    /**
     * Returns the clone of a batch issue, or the issue itself when it is outside the batch. For a
     * batch issue that has no clone yet, or whose creation failed, the result is null, and callers
     * then skip the issue.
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
     * Polled between units of work; cancellation comes out as CloneCancelled and is handled in
     * execute.
     */
    protected void checkNotCancelled() throws CloneCancelled {
      if (myProgressSink.isCancelled())
        throw new CloneCancelled();
    }

    /**
     * Security levels the current user may set in the project; name matching in this class uses
     * only these levels.
     */
    protected List<IssueSecurityLevel> getUsersSecurityLevels(@NotNull Project targetProject) {
      return mySecurityLevelManager.getUsersSecurityLevels(targetProject, myState.getUser());
    }
  }



  /**
   * First step. It checks the user's permissions and the request, loads the source issues into the
   * state, and compares the sources with the target project or with the source projects. Hard
   * problems add errors and throw CloneFailure; softer ones add warnings and may turn off comment,
   * attachment, link, watcher or sub-task cloning in the state. The fields hold source data
   * gathered during this pass for the later checks of the same pass.
   */
  private class InputValidationProcess extends BaseProcess {
    private Set<Project> mySourceProjects;
    private Set<IssueType> mySourceTypes;
    private Set<ProjectComponent> mySourceComponents;
    private Set<Version> mySourceVersions;
    private Set<PtPair> mySourcePTPairs;
    private Set<Long> mySourceSecurityLevelIds;
    private Set<ApplicationUser> mySourceAssignees;
    private Map<CustomField, Map<IssueType, Set<Option>>> mySourceCFOptions;
    private MultiMap<Project, ApplicationUser, Set<ApplicationUser>> mySourceAssigneesByProject;

    public InputValidationProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }

    /**
     * Success is set only after every check passes, and a CloneFailure leaves it false as
     * beginStep left it. A failure with a cause shows the cause's message as a global error; a
     * failure without one has already added its own errors.
     */
    @Override
    protected void doExecute() throws CloneCancelled {
      beginStep(IssueClonerState.Step.INITIAL, IssueClonerState.Step.INPUT_VALIDATION);
      // User and i18n are stored in the state here, and the later steps read them from it.
      myState.setUser(myHelper.getUser(), myHelper.getI18n());
      myProgressSink.initialize(100);
      myProgressSink.setActivity("s.issue-cloner.activity.input-validation");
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
      // Global bulk change permission is required; without it the whole clone is refused.
      if (!myHelper.hasPermission(GlobalPermissionKey.BULK_CHANGE, myState.getUser())) {
        globalError("no-bulk-change-permission", myState.getDisplayUsername());
        throw new CloneFailure();
      }
      myProgressSink.increment(10);
    }

    /**
     * Order matters: source issues are collected before any check reads them, and the
     * target-project branch fills the source sets that the later target checks use. Without a
     * target project each clone goes to its source's own project, so the permission checks run
     * against the source projects instead.
     */
    private void checkInput() throws CloneFailure, CloneCancelled {
      LongArray issueIds = myState.getIssueIds();
      IssueClonerParams params = myState.getParams();
      // An empty id list is accepted only when generators are copied; it is then replaced by a new
      // empty array so the code below works on a non-null list.
      if (issueIds == null || issueIds.isEmpty()) {
        if (!params.isCopyGenerators()) {
          globalError("no-issues");
          throw new CloneFailure();
        }
        // no issues are allowed when generators are copied
        issueIds = new LongArray();
      }
      if (params == null) {
        globalError("no-params");
        throw new CloneFailure();
      }
      checkNotCancelled();
      // The sorted copy without duplicates allows binary searches, while the first list keeps the
      // caller's order for collectIssueObjects.
      LongArray issueIdsSorted = new LongArray(issueIds);
      issueIdsSorted.sortUnique();
      checkNotCancelled();
      LongArray invisibleSorted = checkSourceIssueVisibility(issueIdsSorted);
      // Inaccessible issues were already warned about. They are removed from the ordered list, and
      // the sorted copy is rebuilt from what remains.
      if (!invisibleSorted.isEmpty()) {
        // remove invisible issues from the list of sources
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
      // A positive target project id sends all clones into that project, which must exist and
      // allow the user to create issues.
      if (params.getTargetProjectId() > 0) {
        targetProject = myProjectManager.getProjectObj(params.getTargetProjectId());
        if (targetProject == null) {
          globalError("no-project", params.getTargetProjectId());
          throw new CloneFailure();
        }
        if (!myHelper.hasPermission(ProjectPermissions.CREATE_ISSUES, targetProject, myState.getUser())) {
          globalError("no-create-permission", myState.getDisplayUsername(), targetProject.getName());
          throw new CloneFailure();
        }
        myState.setTargetProject(targetProject);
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
      // With linking turned off, the link to sources is dropped with a warning; an unknown link
      // type is an error.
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
      // Every check in this block only warns or records settings; the warnings name data that may
      // be lost or changed by the name mapping in issue validation.
      if (targetProject != null) {
        checkCanDisableMailNotifications(Arrays.asList(targetProject));
        checkModifyReporterPermissionFor(Arrays.asList(targetProject));
        checkAllCustomFieldsPresentIn(targetProject);
        checkAllSecurityLevelsPresentIn(targetProject);
        checkAllSourceAssigneesCanBeAssignedIn(targetProject);
        checkAllComponentsPresentIn(targetProject);
        checkAllVersionsPresentIn(targetProject);
        checkAllEnumCFOptionsPresentIn(targetProject);
      } else {
        checkCanDisableMailNotifications(mySourceProjects);
        checkModifyReporterPermissionFor(mySourceProjects);
        checkAllSourceAssigneesCanBeAssignedInSourceProjects();
      }
      checkNotCancelled();
      if (params.isCloneComments()) {
        checkCanCloneComments(targetProject);
      }
      checkNotCancelled();
      if (params.isCloneAttachments()) {
        checkCanCloneAttachments(targetProject);
      }
      checkNotCancelled();
      if(params.isCloneLinks()) {
        checkCanCloneLinks();
      }
      // The link permission check is needed both for linking clones to sources and for copying
      // links.
      if ((myState.getLinkTypeId() > 0) || myState.isCloneLinks()) {
        checkCloneLinksPermission(targetProject);
      }
      if (myState.isCloneLinks()) {
        // Edit permissions are stored before the epic check because checkCanCloneEpicLinks reads
        // them through isCanEditProject.
        collectEditableProjects();
        checkCanCloneEpicLinks();
      }
      checkNotCancelled();
      if (params.isCloneSubtasks()) {
        checkCanCloneSubtasks();
      }
      checkNotCancelled();
      if (params.isCloneWatchers()) {
        checkCanCloneWatchers(targetProject);
      }
    }

    /**
     * Asks the helper which of the sorted ids the user cannot see, warns once per such id, and
     * returns them sorted and unique for binary search. A search failure aborts validation with
     * the exception as the cause.
     */
    private LongArray checkSourceIssueVisibility(LongArray issueIds) throws CloneFailure {
      LongArray invisible = new LongArray();
      try {
        myHelper.matchIssuesSorted(issueIds, null, false, myState.getUser(), false, invisible);
      } catch (SearchException e) {
        throw new CloneFailure(e);
      }
      if (!invisible.isEmpty()) {
        for (LongIterator it : invisible)
          issueWarning(it.value(), null, null, "issue-inaccessible");
      }
      invisible.sortUnique();
      return invisible;
    }

    /**
     * Loads the issues in the caller's order and registers them in the state. The counter i tracks
     * the position in issueIds so a null result can be reported with its id; after the first
     * inaccessible issue the loop only counts and reports further ones, then throws. Sub-tasks are
     * added with their parent when sub-task cloning is on or when they were selected themselves.
     */
    private void collectIssueObjects(LongList issueIds, LongArray issueIdsSorted) throws CloneFailure {
      // Both flags also need the matching Jira feature enabled, so a disabled feature stops
      // sub-tasks and epics from being added here.
      boolean cloneSubtasks = myState.isCloneSubtasks() && mySubTaskManager.isSubTasksEnabled();
      boolean cloneLinks = myState.isCloneLinks() && myIssueLinkManager.isLinkingEnabled();
      boolean errors = false;
      int i = 0;
      for (Issue source : myIssueManager.getIssueObjects(issueIds.toList())) {
        if (source == null) {
          issueError(issueIds.get(i++), null, "issue-inaccessible");
          errors = true;
          continue;
        }
        if (errors) {
          // after an error, only keep counting to report further inaccessible issues
          i++;
          continue;
        }
        // A sub-task whose parent is not selected is registered on its own. One whose parent is
        // selected is skipped, because the parent's pass adds it.
        if (source.isSubTask()) {
          Long parentId = source.getParentId();
          assert parentId != null;
          if (issueIdsSorted.binarySearch(parentId) < 0)
            myState.putSourceIssue(source);
          else // for sanity check
            assert (myState.getIssueData(parentId) == null) == (myState.getIssueData(source.getId()) == null);
          i++;
          continue;
        }
        // When links are cloned and the issue's epic is also selected, the epic is registered
        // ahead of the issue. doCreateIssue fails an issue whose epic is in the batch but has no
        // clone.
        if (cloneLinks) {
          Issue epic = getGhHelper().getEpic(source.getId());
          if (epic != null) {
            Long epicId = epic.getId();
            if (issueIdsSorted.binarySearch(epicId) >= 0 && myState.getIssueData(epicId) == null)
              myState.putSourceIssue(epic);
          }
        }
        myState.putSourceIssue(source);
        for (Issue subtask : source.getSubTaskObjects()) {
          if (cloneSubtasks || issueIdsSorted.binarySearch(nnl(subtask.getId())) >= 0)
            myState.putSourceIssue(subtask);
        }
        i++;
      }
      // The assertion checks that each input id was counted once, as loaded or as inaccessible.
      assert i == issueIds.size() : i + " " + issueIds.size(); // sanity check for the above loop
      if (errors)
        throw new CloneFailure();
    }

    /**
     * Gathers, from all registered source issues including added sub-tasks and epics, their types,
     * components, versions (system fields and version custom fields), project and type pairs,
     * security levels, assignees, and the options set in select fields grouped by field and type.
     * The custom field lists are looked up per PtPair, since many issues share a pair.
     */
    private void collectSourceEntities() {
      mySourceTypes = new HashSet<IssueType>();
      mySourceComponents = new HashSet<ProjectComponent>();
      mySourceVersions = new HashSet<Version>();
      mySourcePTPairs = new HashSet<PtPair>();
      mySourceSecurityLevelIds = new HashSet<Long>();
      mySourceAssignees = new HashSet<ApplicationUser>();
      mySourceCFOptions = new HashMap<CustomField, Map<IssueType, Set<Option>>>();
      final La<PtPair, List<CustomField>> ptVersionCFs = La.<PtPair, List<CustomField>>adapt(pair -> getCustomFields(pair.project, pair.type, cf -> isVersionCustomField(cf))).memoize();
      final La<PtPair, List<CustomField>> ptEnumCFs = La.<PtPair, List<CustomField>>adapt(pair -> getCustomFields(pair.project, pair.type, cf -> isEnumCustomField(cf))).memoize();
      for (Issue issue : myState.getSourceIssueObjects()) {
        mySourceTypes.add(issue.getIssueType());
        mySourceComponents.addAll(issue.getComponents());
        mySourceVersions.addAll(issue.getAffectedVersions());
        mySourceVersions.addAll(issue.getFixVersions());
        PtPair pt = new PtPair(issue.getProjectObject(), issue.getIssueType());
        mySourcePTPairs.add(pt);
        ptVersionCFs.la(pt).forEach(cf -> mySourceVersions.addAll(getVersions(cf, issue)));
        ptEnumCFs.la(pt).forEach(cf ->
          mySourceCFOptions.computeIfAbsent(cf, k -> new HashMap<>())
            .computeIfAbsent(pt.type, k -> new HashSet<>())
            .addAll(getEnumCFOptions(cf, issue)));
        Long id = issue.getSecurityLevelId();
        // Null or non-positive ids mean no security level and are ignored.
        if (id != null && id > 0)
          mySourceSecurityLevelIds.add(id);
        ApplicationUser assignee = issue.getAssigneeUser();
        if (assignee != null)
          mySourceAssignees.add(assignee);
      }
    }

    /**
     * Removes the target's types from the source types, so mySourceTypes afterwards holds only the
     * types the target lacks. Any such type is an error because clones keep their issue type.
     */
    private void checkAllSourceIssueTypesPresentIn(@NotNull Project targetProject) throws CloneFailure {
      Collection<IssueType> targetTypes = targetProject.getIssueTypes();
      mySourceTypes.removeAll(targetTypes);
      if (!mySourceTypes.isEmpty()) {
        for (String type : sorted(mySourceTypes, JiraFunc.ISSUECONSTANT_NAME_LOCAL, myState.getCollator()))
          globalError("no-type-in-project", type, targetProject.getName());
        throw new CloneFailure();
      }
    }

    /**
     * Converts the items to names through a hash set, which drops duplicate names, and sorts them
     * with the user's collator, so two entities with one name give a single message.
     */
    private <T> List<String> sorted(Collection<T> source, La<? super T, String> toString, Comparator<? super String> comparator) {
      if (source.isEmpty())
        return Collections.emptyList();
      List<String> result = new ArrayList<String>(toString.hashSet(source));
      Collections.sort(result, comparator);
      return result;
    }

    /**
     * A sub-task already in the target project may keep its current parent. A sub-task from
     * another project is an error unless its parent is also in the batch, because the clone's
     * parent comes from the batch or from the source's own parent.
     */
    private void checkAllSubTaskParentsAreClonedTo(@NotNull Project targetProject) throws CloneFailure {
      boolean errors = false;
      for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
        if (!data.subtask)
          continue;
        Project project = data.source.getProjectObject();
        Issue parent = data.source.getParentObject();
        if (!project.equals(targetProject) && !isCloning(parent.getId())) {
          issueError(data.source, null, "must-clone-parent", targetProject.getName(), parent.getKey());
          errors = true;
        }
      }
      if (errors)
        throw new CloneFailure();
    }

    /**
     * Compares field layouts for each source project and type. A field required in the target
     * layout and absent from the source layout is an error; one present in the source but optional
     * there only warns, because its source value may be empty.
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
            if (sourceItem == null)
              errors.add(field);
            else if (!sourceItem.isRequired()) {
              warnings.add(field);
            }
          }
        }
      }
      if (!errors.isEmpty()) {
        for (String fieldName : sorted(errors, JiraFunc.FIELD_NAME, myState.getCollator()))
          globalError("required-field-missing", fieldName, targetProject.getName());
        throw new CloneFailure();
      }
      if (!warnings.isEmpty()) {
        for (String fieldName : sorted(warnings, JiraFunc.FIELD_NAME, myState.getCollator()))
          globalWarning("required-field-not-required", fieldName, targetProject.getName());
      }
    }

    /**
     * Components are matched by name, as in prepareMappers; names the target lacks only produce
     * warnings.
     */
    private void checkAllComponentsPresentIn(@NotNull Project targetProject) {
      Collection<ProjectComponent> targetComponents = targetProject.getProjectComponents();
      Set<String> targetNames = new HashSet<String>();
      for (ProjectComponent c : targetComponents)
        targetNames.add(c.getName());
      List<ProjectComponent> missing = new ArrayList<ProjectComponent>();
      for (ProjectComponent c : mySourceComponents) {
        if (!targetNames.contains(c.getName()))
          missing.add(c);
      }
      for (String c : sorted(missing, JiraFunc.PROJECTCONSTANT_NAME, myState.getCollator()))
        globalWarning("no-component-in-project", c, targetProject.getName());
    }

    /**
     * Versions, including those from version custom fields, are checked by name against all target
     * versions, while prepareMappers maps only active target versions.
     */
    private void checkAllVersionsPresentIn(@NotNull Project targetProject) {
      Collection<Version> targetVersions = targetProject.getVersions();
      Set<String> targetNames = new HashSet<String>();
      for (Version v : targetVersions)
        targetNames.add(v.getName());
      List<Version> missing = new ArrayList<Version>();
      for (Version v : mySourceVersions) {
        if (!targetNames.contains(v.getName()))
          missing.add(v);
      }
      for (String v : sorted(missing, JiraFunc.PROJECTCONSTANT_NAME, myState.getCollator()))
        globalWarning("no-version-in-project", v, targetProject.getName());
    }

    /**
     * For each source project and type pair, collects the custom fields configured in the source
     * but not in the target for the same type; the set merges repeats across pairs.
     */
    private void checkAllCustomFieldsPresentIn(@NotNull Project targetProject) {
      Set<CustomField> allMissing = new HashSet<CustomField>();
      Set<CustomField> missing = new HashSet<CustomField>();
      for (PtPair pair : mySourcePTPairs) {
        missing.clear();
        missing.addAll(myCustomFieldManager.getCustomFieldObjects(pair.project.getId(), pair.type.getId()));
        missing.removeAll(myCustomFieldManager.getCustomFieldObjects(targetProject.getId(), pair.type.getId()));
        allMissing.addAll(missing);
      }
      for (String fieldName : sorted(allMissing, JiraFunc.FIELD_NAME, myState.getCollator()))
        globalWarning("no-custom-field-in-project", fieldName, targetProject.getName());
    }

    /**
     * Goes through the select fields used by the sources, in name order. When the target has no
     * config for the field it was already reported. When the scheme covers all issue types, option
     * names used by any source type are compared with the target options in one pass; otherwise
     * each source type is compared with the target config for that type, and types without a
     * config are skipped.
     */
    private void checkAllEnumCFOptionsPresentIn(@NotNull Project targetProject) {
      mySourceCFOptions.keySet().stream().sorted(JiraFunc.FIELD_NAME.comparator(myState.getCollator())).forEach(cf -> {
        FieldConfig config = myFieldConfigSchemeManager.getRelevantConfig(
          new IssueContextImpl(targetProject, null), (ConfigurableField) cf);
        if (config == null) {
          // already warned about it in checkAllCustomFieldsPresentIn()
          return;
        }
        FieldConfigScheme scheme = myFieldConfigSchemeManager.getConfigSchemeForFieldConfig(config);
        if (scheme == null) {
          logger.warn("No FieldConfigScheme found for FieldConfig #{} ({}) for {} ({}), skipping option presence check",
            config.getId(), config.getName(), cf.getId(), cf.getName());
          return;
        }
        Map<IssueType, Set<Option>> sourceOptions = mySourceCFOptions.get(cf);
        if (scheme.isAllIssueTypes()) {
          HashSet<String> names = JiraFunc.OPTION_NAME.hashSet(
            sourceOptions.values().stream().flatMap(Collection::stream).collect(Collectors.toSet()));
          names.removeAll(JiraFunc.OPTION_NAME.hashSet(getEnumCFOptions(config)));
          for (String name : sorted(names, La.self(), myState.getCollator()))
            globalWarning("no-enum-cf-option-in-project", name, cf.getName(), targetProject.getName());
        } else {
          sourceOptions.keySet().stream()
            .sorted(JiraFunc.ISSUECONSTANT_NAME_LOCAL.comparator(myState.getCollator()))
            .forEach(type -> {
              FieldConfig typeConfig = myFieldConfigSchemeManager.getRelevantConfig(
                new IssueContextImpl(targetProject, type), (ConfigurableField) cf);
              if (typeConfig != null) {
                HashSet<String> typeNames = JiraFunc.OPTION_NAME.hashSet(sourceOptions.get(type));
                typeNames.removeAll(JiraFunc.OPTION_NAME.hashSet(getEnumCFOptions(typeConfig)));
                for (String typeName : sorted(typeNames, La.self(), myState.getCollator())) {
                  globalWarning("no-enum-cf-option-in-project-type", typeName, cf.getName(), targetProject.getName(),
                    type.getNameTranslation());
                }
              }
            });
        }
      });
    }

    /**
     * Levels are matched by name against those the user may set in the target; a source level id
     * that resolves to nothing is only logged.
     */
    private void checkAllSecurityLevelsPresentIn(@NotNull Project targetProject) {
      Set<String> targetNames = new HashSet<String>();
      List<IssueSecurityLevel> levels = getUsersSecurityLevels(targetProject);
      for (IssueSecurityLevel level : levels)
        targetNames.add(level.getName());
      List<IssueSecurityLevel> missing = new ArrayList<IssueSecurityLevel>();
      for (Long id : mySourceSecurityLevelIds) {
        IssueSecurityLevel level = mySecurityLevelManager.getSecurityLevel(id);
        if (level == null)
          logger.warn("No security level with id " + id);
        else if (!targetNames.contains(level.getName()))
          missing.add(level);
      }
      for (String level : sorted(missing, JiraFunc.SECURITY_LEVEL_NAME, myState.getCollator()))
        globalWarning("no-security-level-in-project", level, targetProject.getName());
    }

    /**
     * Assignees without assignable permission in the target are left out by setAssignee, so each
     * is warned about here.
     */
    private void checkAllSourceAssigneesCanBeAssignedIn(@NotNull Project targetProject) {
      List<ApplicationUser> missing = new ArrayList<ApplicationUser>();
      for (ApplicationUser user : mySourceAssignees) {
        if (!myHelper.hasPermission(ProjectPermissions.ASSIGNABLE_USER, targetProject, user))
          missing.add(user);
      }
      for (String user : sorted(missing, JiraFunc.PRINCIPAL_NAME, myState.getCollator()))
        globalWarning("assignee-cannot-be-assigned", user, targetProject.getName());
    }

    /**
     * The input is copied before the permitted projects are removed, so the caller's collection
     * stays unchanged.
     */
    private void checkModifyReporterPermissionFor(Collection<Project> projects) {
      projects = new ArrayList<Project>(projects);
      projects.removeAll(myPermissionManager.getProjects(ProjectPermissions.MODIFY_REPORTER, myState.getUser()));
      if (!projects.isEmpty()) {
        for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
          globalWarning("no-modify-reporter-permission", myState.getDisplayUsername(), project);
      }
    }

    /**
     * Decides which projects still get mail. All of them get mail when the request asks for it,
     * none of them when the user is a global admin, and otherwise the projects the user cannot
     * administer, with one warning each.
     */
    private void checkCanDisableMailNotifications(Collection<Project> projects) {
      if (myState.getParams().isSendMail()) {
        myState.setSendMailProjects(projects);
      } else if (myHelper.hasPermission(GlobalPermissionKey.ADMINISTER, myState.getUser())) {
        myState.setSendMailProjects(Collections.<Project>emptyList());
      } else {
        projects = new ArrayList<Project>(projects);
        projects.removeAll(myPermissionManager.getProjects(ProjectPermissions.ADMINISTER_PROJECTS, myState.getUser()));
        myState.setSendMailProjects(projects);
        if (!projects.isEmpty()) {
          for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
            globalWarning("cannot-disable-mail", myState.getDisplayUsername(), project);
        }
      }
    }

    /**
     * Without a target project, records each source project and its assignees for the checks that
     * follow and stores the projects in the state.
     */
    private void collectSourceProjects() {
      mySourceProjects = new HashSet<Project>();
      mySourceAssigneesByProject = MultiMaps.createSetMultiMap();
      for (Issue issue : myState.getSourceIssueObjects()) {
        Project project = issue.getProjectObject();
        mySourceProjects.add(project);
        ApplicationUser assignee = issue.getAssigneeUser();
        if (assignee != null)
          mySourceAssigneesByProject.putSingle(project, assignee);
      }
      myState.setSourceProjects(mySourceProjects);
    }

    /**
     * Clones are created in their sources' projects, so create permission is needed in each of
     * them.
     */
    private void checkCreatePermissionForAllSourceProjects() throws CloneFailure {
      Set<Project> projects = new HashSet<Project>(mySourceProjects);
      projects.removeAll(myPermissionManager.getProjects(ProjectPermissions.CREATE_ISSUES, myState.getUser()));
      if (!projects.isEmpty()) {
        for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
          globalError("no-create-permission", myState.getDisplayUsername(), project);
        throw new CloneFailure();
      }
    }

    /**
     * Groups unassignable users by project name and reports them sorted by project, then by user.
     */
    private void checkAllSourceAssigneesCanBeAssignedInSourceProjects() {
      MultiMap<String, ApplicationUser, Set<ApplicationUser>> missing = MultiMaps.createSetMultiMap();
      for (Map.Entry<Project, Set<ApplicationUser>> e : mySourceAssigneesByProject.entrySet()) {
        Project project = e.getKey();
        for (ApplicationUser user : e.getValue()) {
          if (!myHelper.hasPermission(ProjectPermissions.ASSIGNABLE_USER, project, user))
            missing.putSingle(project.getName(), user);
        }
      }
      for (String project : sorted(missing.keySet(), La.self(), myState.getCollator()))
        for (String user : sorted(missing.get(project), JiraFunc.PRINCIPAL_NAME, myState.getCollator()))
          globalWarning("assignee-cannot-be-assigned", user, project);
    }

    /**
     * Stores the projects where the user can comment, which cloneComments checks for each clone.
     * With a target project the option is turned off when commenting there is not allowed; across
     * source projects only warnings are added, and comments are skipped project by project during
     * cloning.
     */
    private void checkCanCloneComments(Project targetProject) {
      Collection<Project> canCommentProjects = myPermissionManager.getProjects(ProjectPermissions.ADD_COMMENTS, myState.getUser());
      myState.setCanCommentProjects(canCommentProjects);
      if (targetProject != null) {
        // comment cloning to target project only
        if (!myState.isCanCommentProject(targetProject)) {
          globalWarning("no-comment-permission-in-target", myState.getDisplayUsername(), targetProject.getName());
          myState.setCloneComments(false);
        }
      } else {
        // comment cloning to source projects
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canCommentProjects);
        if (!projects.isEmpty()) {
          for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
            globalWarning("no-comment-permission", myState.getDisplayUsername(), project);
        }
      }
    }

    /**
     * Same pattern as for comments, except that attachments disabled globally turn the option off
     * outright.
     */
    private void checkCanCloneAttachments(Project targetProject) {
      if (!myAttachmentAdapter.attachmentsEnabled()) {
        globalWarning("attachments-disabled");
        myState.setCloneAttachments(false);
        return;
      }

      Collection<Project> canAttachProjects = myPermissionManager.getProjects(ProjectPermissions.CREATE_ATTACHMENTS, myState.getUser());
      myState.setCanAttachProjects(canAttachProjects);
      if (targetProject != null) {
        if (!myState.isCanAttachProject(targetProject)) {
          globalWarning("no-attach-permission-in-target", myState.getDisplayUsername(), targetProject.getName());
          myState.setCloneAttachments(false);
        }
      } else {
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canAttachProjects);
        if (!projects.isEmpty()) {
          for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
            globalWarning("no-attach-permission", myState.getDisplayUsername(), project);
        }
      }
    }

    /**
     * Disabled linking turns off link copying with a warning.
     */
    private void checkCanCloneLinks() {
      if(!myIssueLinkManager.isLinkingEnabled()) {
        globalWarning("issue-linking-disabled.clone");
        myState.setCloneLinks(false);
      }
    }

    /**
     * With a target project and no link permission there, both the link to sources and link
     * copying are turned off. Across source projects nothing is turned off: projects without
     * permission only warn, and canLink is checked per issue during cloning.
     */
    private void checkCloneLinksPermission(Project targetProject) {
      Collection<Project> canLinkProjects = myPermissionManager.getProjects(ProjectPermissions.LINK_ISSUES, myState.getUser());
      myState.setCanLinkProjects(canLinkProjects);
      if (targetProject != null) {
        if(myState.isCanLinkProject(targetProject)) {
          return;
        }
        if(myState.getLinkTypeId() > 0) {
          globalWarning("no-link-permission-in-target.link", myState.getDisplayUsername(), targetProject.getName());
          myState.setLinkTypeId(0);
        }
        if(myState.isCloneLinks()) {
          globalWarning("no-link-permission-in-target.clone", myState.getDisplayUsername(), targetProject.getName());
          myState.setCloneLinks(false);
        }
      } else {
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canLinkProjects);
        if(projects.isEmpty()) {
          return;
        }
        if(myState.getLinkTypeId() > 0) {
          for(String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
            globalWarning("no-link-permission.link", myState.getDisplayUsername(), project);
          }
        }
        if(myState.isCloneLinks()) {
          for(String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator())) {
            globalWarning("no-link-permission.clone", myState.getDisplayUsername(), project);
          }
        }
      }
    }

    private void collectEditableProjects() {
      myState.setCanEditProjects(myPermissionManager.getProjects(ProjectPermissions.EDIT_ISSUES, myState.getUser()));
    }

    private void checkCanCloneSubtasks() {
      if (!mySubTaskManager.isSubTasksEnabled()) {
        globalWarning("subtasks-disabled");
        myState.setCloneSubtasks(false);
      }
    }

    private void checkCanCloneWatchers(Project targetProject) {
      if (!myWatcherManager.isWatchingEnabled()) {
        globalWarning("watching-disabled");
        myState.setCloneWatchers(false);
        return;
      }

      Collection<Project> canEditWatchersProjects = myPermissionManager.getProjects(ProjectPermissions.MANAGE_WATCHERS, myState.getUser());
      myState.setCanEditWatchersProjects(canEditWatchersProjects);
      if (targetProject != null) {
        if (!myState.isCanEditWatchersProject(targetProject)) {
          globalWarning("no-edit-watchers-permission-in-target", myState.getDisplayUsername(), targetProject.getName());
          myState.setCloneWatchers(false);
        }
      } else {
        Set<Project> projects = new HashSet<Project>(mySourceProjects);
        projects.removeAll(canEditWatchersProjects);
        if (!projects.isEmpty()) {
          for (String project : sorted(projects, JiraFunc.PROJECT_NAME, myState.getCollator()))
            globalWarning("no-edit-watchers-permission", myState.getDisplayUsername(), project);
        }
      }
    }

    /**
     * Without a target project, finds the epics of the selected ids through inward epic links and
     * warns once for each epic project the user cannot edit. It returns early when there is no
     * epic link type, no ids or no epics; with a target project only edit permission in the target
     * is checked.
     */
    public void checkCanCloneEpicLinks() {
      Project targetProject = myState.getTargetProject();
      if (targetProject != null) {
        // with a target project, only edit permission in the target project is checked
        if (!myState.isCanEditProject(targetProject)) {
          globalWarning("gh-epic-no-edit-permission", targetProject, myState.getDisplayUsername());
        }
        return;
      }
      // check edit permission in the projects of the sources' epics
      Long epicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myGreenHopperIntegration.getEpicLinkType());
      if (epicLinkTypeId == null) {
        return;
      }
      LongSizedIterable issueIds = myState.getIssueIds();
      if (issueIds == null || issueIds.isEmpty()) {
        return;
      }
      WritableLongSet epics = LongOpenHashSet.createForAdd(issueIds.size());
      IssueLinksUtil.collectMatchingLinkedIssues(issueIds, epicLinkTypeId, LinkDirection.INWARD, false, myLinkSource,
        null, null, null, (issue, issueEpics) -> {
          epics.addAll(issueEpics);
        });
      if (epics.isEmpty()) {
        return;
      }
      Set<Project> failedProjects = new HashSet<>();
      myIssueManager.getIssueObjects(epics.toArray().toList()).forEach(epic -> {
        Project epicProject = epic.getProjectObject();
        if (!myState.isCanEditProject(epicProject)) {
          failedProjects.add(epicProject);
        }
      });
      failedProjects.forEach(epicProject -> {
        globalWarning("gh-epic-no-edit-permission", epicProject, myState.getDisplayUsername());
      });
    }

    @Override
    public String toString() {
      return "Input validation";
    }
  }



  /**
   * Second step. For every issue in the batch it builds IssueInputParameters from the source,
   * adjusted by the request options and, with a target project, by name-based mappers prepared
   * once, and asks IssueService to validate them. Each validation result is stored on the issue's
   * data for CloneProcess, and the step succeeds only when every issue is valid.
   */
  private class IssueValidationProcess extends BaseProcess {
    private Set<String> myLabels;
    private La<ProjectConstant, Long> myComponentMapper;
    private La<ProjectConstant, Long> myVersionMapper;
    private Function<Object, Object> myObjectVersionMapper;
    private La<Long, Long> mySecurityMapper;
    private Map<String, Set<String>> myTargetCFs;
    private Map<String, Map<String, Function<Object, Object>>> myCfOptionMappers;
    private boolean myTimeTrackingEnabled;
    private boolean myTimeTrackingLegacyMode;
    /**
     * Custom field ids that have already failed once; only the first failure of a field logs its
     * full stack trace at WARN.
     */
    private final Set<String> myErrorCFs = new HashSet<String>();

    public IssueValidationProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }

    @Override
    protected void doExecute() throws CloneCancelled {
      // Preparation runs before the loop; without a target project the mappers stay null, and the
      // copy methods check for that.
      beginStep(IssueClonerState.Step.INPUT_VALIDATION, IssueClonerState.Step.ISSUE_VALIDATION);
      myProgressSink.initialize(myState.getIssueCount());
      myProgressSink.setActivity("s.issue-cloner.activity.issue-validation");
      try {
        prepareLabels();
        prepareMappers();
        prepareTimeTracking();
        boolean success = validateIssues();
        checkNotCancelled();
        myState.getResult().setSuccess(success);
      } finally {
        myProgressSink.complete();
      }
    }

    /**
     * Extra labels are trimmed and split on runs of whitespace, so " urgent  copy " gives urgent
     * and copy; blank input leaves myLabels null.
     */
    private void prepareLabels() {
      String labels = myState.getParams().getLabels();
      if (labels != null && !labels.trim().isEmpty()) {
        labels = labels.trim();
        myLabels = new HashSet<String>(Arrays.asList(labels.split("\\s+")));
      }
    }

    /**
     * Builds the name-based mappers used with a target project: component names to target ids,
     * names of active target versions to ids (also for version custom fields), security level
     * names among the user's levels to ids, and option names to target options per issue type and
     * select field. myTargetCFs records which custom fields each target type has, and a field with
     * no options in a type gets no mapper.
     */
    private void prepareMappers() {
      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        return;
      Map<String, Long> targetComponents =
        JiraFunc.PROJECTCONSTANT_NAME.hashMap(targetProject.getProjectComponents(), JiraFunc.PROJECTCONSTANT_ID);
      myComponentMapper = JiraFunc.PROJECTCONSTANT_NAME.supply(La.fromMap(targetComponents, Long.class));
      La<String, Version> versionMapper =
        La.fromMap(JiraFunc.PROJECTCONSTANT_NAME.hashMap(JiraFunc.VERSION_ACTIVE.filter(targetProject.getVersions())),
          Version.class);
      myVersionMapper = JiraFunc.PROJECTCONSTANT_NAME.supply(versionMapper).supply(JiraFunc.PROJECTCONSTANT_ID);
      myObjectVersionMapper = valueMapper(OBJECT_VERSION.supply(JiraFunc.PROJECTCONSTANT_NAME).supply(versionMapper));
      myTargetCFs = new HashMap<String, Set<String>>();
      myCfOptionMappers = new HashMap<>();
      for (IssueType type : targetProject.getIssueTypes()) {
        List<CustomField> cfs = myCustomFieldManager.getCustomFieldObjects(targetProject.getId(), type.getId());
        myTargetCFs.put(type.getId(), JiraFunc.CUSTOMFIELD_ID.hashSet(cfs));
        cfs.stream().filter(IssueCloner.this::isEnumCustomField).forEach(cf -> {
          List<Option> options = getEnumCFOptions(cf, targetProject, type);
          if (!options.isEmpty()) {
            Map<String, Function<Object, Object>> typeMappers =
              myCfOptionMappers.computeIfAbsent(type.getId(), k -> new HashMap<>());
            Map<String, Option> targetOptions = JiraFunc.OPTION_NAME.hashMap(options);
            typeMappers.put(cf.getId(), valueMapper(OBJECT_OPTION_NAME.supply(La.fromMap(targetOptions, Option.class))));
          }
        });
      }
      // Turns a security level id into its level and gives null for a null id, so the chain can go
      // from id to level to name to target id.
      La<Long, IssueSecurityLevel> securityGetter = new La<Long, IssueSecurityLevel>() {
        @Override
        public IssueSecurityLevel la(Long argument) {
          return argument == null ? null : mySecurityLevelManager.getSecurityLevel(argument);
        }
      };
      Map<String, Long> targetSecurities = JiraFunc.SECURITY_LEVEL_NAME.hashMap(getUsersSecurityLevels(targetProject),
        JiraFunc.SECURITY_LEVEL_ID);
      mySecurityMapper = securityGetter.supply(JiraFunc.SECURITY_LEVEL_NAME)
        .supply(La.fromMap(targetSecurities, Long.class));
    }

    private void prepareTimeTracking() {
      // The global time tracking switch and the legacy estimates flag are read once for the whole
      // pass.
      myTimeTrackingEnabled = myApplicationProperties.getOption("jira.option.timetracking");
      myTimeTrackingLegacyMode = myApplicationProperties.getOption("jira.timetracking.estimates.legacy.behaviour");
    }

    /**
     * Every issue is validated even after a failure, so all errors are reported in one pass.
     */
    private boolean validateIssues() throws CloneCancelled {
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
     * Parameters fall back to defaults when not given, screen checks are skipped and the
     * resolution is cleared. Without a target project the source's own components, active versions
     * and security level are passed by id; with one, they go through the mappers.
     */
    private boolean validateIssue(IssueClonerState.IssueData data) {
      Issue source = data.source;
      IssueInputParameters iip = myIssueService.newIssueInputParameters();
      iip.setApplyDefaultValuesWhenParameterNotProvided(true);
      iip.setSkipScreenCheck(true);
      iip.setResolutionId(null);
      Project targetProject = myState.getTargetProject();
      if (targetProject != null) {
        iip.setProjectId(targetProject.getId());
        mapComponents(source, iip);
        mapVersions(source, iip);
        mapSecurityLevel(source, iip);
      } else {
        iip.setProjectId(source.getProjectObject().getId());
        iip.setComponentIds(JiraFunc.PROJECTCONSTANT_ID.array(source.getComponents()));
        iip.setAffectedVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(source.getAffectedVersions())));
        iip.setFixVersionIds(JiraFunc.PROJECTCONSTANT_ID.array(JiraFunc.VERSION_ACTIVE.filter(source.getFixVersions())));
        iip.setSecurityLevelId(source.getSecurityLevelId());
      }
      setSummary(source, iip);
      setReporter(source, iip);
      setAssignee(source, iip);
      copyIssueFields(source, iip);
      copyLabels(source, iip);
      copyCustomFields(source, iip);
      IssueService.CreateValidationResult vr = validateParameters(data, iip);
      data.validationResult = vr;
      if (!vr.isValid())
        appendErrors(source, vr.getErrorCollection());
      return vr.isValid();
    }

    /**
     * When no component maps to the target, the parameter is left unset, not set to an empty
     * array.
     */
    private void mapComponents(Issue source, IssueInputParameters iip) {
      Collection<ProjectComponent> components = source.getComponents();
      if (!components.isEmpty()) {
        Long[] mapped = myComponentMapper.array(components, false);
        if (mapped.length > 0)
          iip.setComponentIds(mapped);
      }
    }

    /**
     * Fix and affected versions are mapped separately; each stays unset when none of its versions
     * maps.
     */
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

    /**
     * An absent or unmapped level leaves the parameter unset.
     */
    private void mapSecurityLevel(Issue source, IssueInputParameters iip) {
      Long mapped = mySecurityMapper.la(source.getSecurityLevelId());
      if (mapped != null)
        iip.setSecurityLevelId(mapped);
    }

    private void setSummary(Issue source, IssueInputParameters iip) {
      String summary = source.getSummary();
      String prefix = myState.getParams().getSummaryPrefix();
      String suffix = myState.getParams().getSummarySuffix();
      iip.setSummary(makeSummary(prefix, summary, suffix, SummaryField.MAX_LEN));
    }

    /**
     * The source reporter is kept only when the user may modify the reporter in the clone's
     * project; otherwise the current user becomes the reporter.
     */
    private void setReporter(Issue source, IssueInputParameters iip) {
      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        targetProject = source.getProjectObject();
      ApplicationUser user = myState.getUser();
      if (myHelper.hasPermission(ProjectPermissions.MODIFY_REPORTER, targetProject, user)) {
        ApplicationUser reporter = source.getReporter();
        iip.setReporterId(reporter == null ? null : reporter.getName());
      } else {
        iip.setReporterId(user == null ? null : user.getName());
      }
    }

    /**
     * An assignee who is not assignable in the clone's project is left out of the parameters.
     */
    private void setAssignee(Issue source, IssueInputParameters iip) {
      ApplicationUser assignee = source.getAssigneeUser();
      if (assignee == null)
        return;
      Project targetProject = myState.getTargetProject();
      if (targetProject == null)
        targetProject = source.getProjectObject();
      if (myHelper.hasPermission(ProjectPermissions.ASSIGNABLE_USER, targetProject, assignee))
        iip.setAssigneeId(assignee.getName());
    }

    /**
     * Estimates are copied only with time tracking on, duration utils present and at least one
     * positive value. In legacy mode a single value is sent as the original estimate: original 0
     * and remaining 3600 seconds send 3600 as the original. Otherwise each positive value goes to
     * its own parameter, or both go together.
     */
    private void copyIssueFields(Issue source, IssueInputParameters iip) {
      IssueType issueType = source.getIssueType();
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
      if (myTimeTrackingEnabled && myDurationUtils != null) {
        long originalEstimate = nnl(source.getOriginalEstimate());
        long remainingEstimate = nnl(source.getEstimate());
        long estimate = originalEstimate > 0 ? originalEstimate : remainingEstimate;
        if (estimate > 0) {
          if (myTimeTrackingLegacyMode) {
            iip.setOriginalEstimate(formatDuration(estimate));
          } else {
            if (originalEstimate > 0 && remainingEstimate <= 0) {
              iip.setOriginalEstimate(formatDuration(originalEstimate));
            } else if (originalEstimate <= 0 && remainingEstimate > 0) {
              iip.setRemainingEstimate(formatDuration(remainingEstimate));
            } else if (originalEstimate > 0 && remainingEstimate > 0) {
              iip.setOriginalAndRemainingEstimate(formatDuration(originalEstimate), formatDuration(remainingEstimate));
            }
          }
        }
      }
    }

    /**
     * Formats a number of seconds as a duration string with the fixed locale.
     */
    private String formatDuration(long estimate) {
      return JiraFieldUtils.formatDurationSeconds(myDurationUtils, estimate, DURATION_LOCALE);
    }

    /**
     * Merges the source labels with the extra labels from the request and passes them as raw
     * action parameters under the labels field id; nothing is set when both are empty.
     */
    private void copyLabels(Issue source, IssueInputParameters iip) {
      Set<Label> sourceLabels = source.getLabels();
      Set<String> labels = JiraFunc.LABEL_LABEL.hashSet(sourceLabels);
      if (myLabels != null)
        labels.addAll(myLabels);
      if (!labels.isEmpty())
        iip.getActionParameters().put(SystemSearchConstants.forLabels().getFieldId(), labels.toArray(new String[labels.size()]));
    }

    /**
     * Rebuilds each source custom field value as action parameters. The epic link field and fields
     * the integration reports as asset fields are skipped, as are fields the target issue type
     * lacks. Version and select fields get value mappers that translate by name into the target;
     * without a target project the mapper is null. A failing field only adds a warning, so the
     * issue can still pass validation.
     */
    private void copyCustomFields(Issue source, IssueInputParameters iip) {
      List<CustomField> customFields = myCustomFieldManager.getCustomFieldObjects(source);
      for (CustomField cf : customFields) {
        // skip Epic Link field since it is set up separately in the clone process
        if (getGhHelper().isEpicLinkCustomField(cf)) {
          continue;
        }
        // skip STAGIL asset fields
        if (myStagilIntegration.isStagilAssetCustomField(cf.getId())) {
          continue;
        }
        // myTargetCFs exists only with a target project, and a type with no entry there allows
        // every field.
        if (myTargetCFs != null) {
          Set<String> cfs = myTargetCFs.get(iip.getIssueTypeId());
          if (cfs != null && !cfs.contains(cf.getId()))
            continue;
        }

        Function<Object, Object> valueMapper = null;

        if ((myObjectVersionMapper != null) && isVersionCustomField(cf)) {
          valueMapper = myObjectVersionMapper;
        } else if ((myCfOptionMappers != null) && isEnumCustomField(cf)) {
          valueMapper = myCfOptionMappers.getOrDefault(iip.getIssueTypeId(), Collections.emptyMap()).get(cf.getId());
        }

        try {
          Util.reconstructActionParametersForCustomFieldValue(iip, source, cf, valueMapper);
        } catch (RuntimeException e) {
          String cfName = cf.getName() + " (" + cf.getId() + ")";
          String issue = source.getKey() + " (" + source.getId() + ")";
          String message = "Error reconstructing CF parameters for field " + cfName + " of issue " + issue;
          // The first failure of a field logs its stack trace at WARN; later failures of the same
          // field log it only when DEBUG is on.
          if (myErrorCFs.add(cf.getId())) {
            issueWarning(source, cfName, e, "cf-copy-error");
            if (logger.isDebugEnabled()) {
              message += ", subsequent stack traces for this field will be logged at DEBUG level";
            } else {
              message += ", enable DEBUG logging to log subsequent stack traces for this field";
            }
            logger.warn(message, e);
          } else {
            issueWarning(source, cfName, null, "cf-copy-error");
            if (logger.isDebugEnabled()) {
              logger.debug(message, e);
            } else {
              logger.warn(message);
            }
          }
        }
      }
    }

    /**
     * Wraps an element mapper to handle each shape a field value can take. Collections map every
     * element and drop the failures, giving null when none remain. Maps keep the keys whose values
     * map, become null when the value under a null key does not map, and are null when empty. Any
     * other value is mapped directly.
     */
    private <T> Function<Object, Object> valueMapper(final La<Object, T> elementMapper) {
      return new Function<Object, Object>() {
        @Override
        public Object apply(Object o) {
          if (o instanceof Collection<?>) {
            List<T> list = elementMapper.arrayList((Collection<Object>) o, false);
            return list.isEmpty() ? null : list;
          }
          if (o instanceof Map<?, ?>) {
            Map<Object, T> map = new HashMap<Object, T>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
              T value = elementMapper.apply(e.getValue());
              if (value != null)
                map.put(e.getKey(), value);
              else if (e.getKey() == null)
                return null;
            }
            return map.isEmpty() ? null : map;
          }
          return elementMapper.apply(o);
        }
      };
    }

    /**
     * Sub-tasks are validated with the sub-task call and a parent id, other issues with the plain
     * create call; both run as the current user.
     */
    private IssueService.CreateValidationResult validateParameters(IssueClonerState.IssueData data, IssueInputParameters iip) {
      if (data.subtask) {
        Long parentId = data.source.getParentId();
        if (myState.getTargetProject() != null) {
          assert isCloning(parentId);
          parentId = 1L;
          // the real parent is set during the clone process
        }
        return myIssueService.validateSubTaskCreate(myState.getUser(), parentId, iip);
      } else {
        return myIssueService.validateCreate(myState.getUser(), iip);
      }
    }

    @Override
    public String toString() {
      return "Issue validation";
    }
  }



  /**
   * Final step. It creates each validated issue, copies comments, attachments, links and watchers
   * into it, and reports events; it then assigns the collected issues to epics and links every
   * clone to its source with the chosen link type. The fields hold the link type ids that link
   * copying must skip and the epic data gathered while cloning.
   */
  private class CloneProcess extends BaseProcess {
    private long myCloneLinkTypeId;
    private long mySystemCloneLinkTypeId;
    private EpicServiceWrapper myEpicServiceWrapper;
    private Long myGhEpicLinkTypeId;
    private Map<Issue, Set<Issue>> myGhEpicMap;

    private CloneProcess(IssueClonerState state, ProgressSink progressSink) {
      super(state, progressSink);
    }

    @Override
    protected void doExecute() throws CloneCancelled {
      beginStep(IssueClonerState.Step.ISSUE_VALIDATION, IssueClonerState.Step.CLONE_ISSUES);
      myProgressSink.initialize(1000);
      myProgressSink.setActivity("s.issue-cloner.activity.clone-issues");
      // Math.max turns a negative id into 0, which means no link to sources.
      myCloneLinkTypeId = Math.max(0, myState.getLinkTypeId());
      IssueLinkType cloneLinkType = getSystemCloneLinkType();
      if (cloneLinkType != null) {
        mySystemCloneLinkTypeId = Math.max(0, nnl(cloneLinkType.getId()));
      }
      if (myState.isCloneLinks()) {
        prepareGhEpicLinking();
      }
      // allocate progress between cloneIssues, commitGhEpicLinks and linkCloneToSource
      ProgressSink cloneSink, epicSink = null, linkSink = null;
      // The 1000 progress units are split among the sub-steps that will run: 600, 200 and 200 when
      // both epic links and source links run.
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
      } else {
        cloneSink = myProgressSink.delegate(1000);
      }
      try {
        boolean success = false;
        try {
          success = cloneIssues(cloneSink);
        } finally {
          try {
            commitGhEpicLinks(epicSink);
          } catch (Exception e) {
            // do not lose success signal if error in this step
            logger.warn("Error committing GH epic links", e);
          }
          try {
            linkClonesToSources(linkSink);
          } catch (Exception e) {
            // do not lose success signal if error in this step
            logger.warn("Error linking clones to sources", e);
          }
        }
        myState.getResult().setSuccess(success);
      } finally {
        myProgressSink.complete();
      }
    }

    /**
     * Without the epic service, epic links are not collected, and a null myGhEpicMap marks this
     * for the rest of the process.
     */
    private void prepareGhEpicLinking() {
      myEpicServiceWrapper = myGreenHopperIntegration.getEpicServiceWrapper();
      if (!myEpicServiceWrapper.isAvailable()) {
        logger.warn("Cannot clone GH Epic links, EpicServiceWrapper is not resolved");
        myGhEpicLinkTypeId = null;
        myGhEpicMap = null;
      } else {
        myGhEpicLinkTypeId = getGhHelper().myEpicLinkTypeId;
        myGhEpicMap = new HashMap<Issue, Set<Issue>>();
      }
    }

    /**
     * Indexing and notifications are off while one issue is created and are restored right after
     * in finally. A successful clone then gets its created event and the link events gathered
     * while it was made; a failed clone marks the step unsuccessful, but the loop goes on with the
     * next issue.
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
            // restore even if crashed, this may make pool threads go bad
            ImportUtils.setIndexIssues(true);
            ImportUtils.setEnableNotifications(true);
          }
          if (clone != null) {
            sendNotifications(clone, events);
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
     * A failed creation is still recorded, with 0 as its new id. Each extra is copied only when
     * its option is on and the Jira feature is still enabled.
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
      if (myState.isCloneAttachments() && myAttachmentAdapter.attachmentsEnabled()) {
        cloneAttachments(source, clone);
      }
      if (myState.isCloneLinks() && myIssueLinkManager.isLinkingEnabled()) {
        cloneIssueLinks(source, clone, events);
      }
      if (myState.isCloneWatchers() && myWatcherManager.isWatchingEnabled()) {
        cloneWatchers(source, clone);
      }
      return clone;
    }

    /**
     * Uses the stored validation result. A sub-task gets its parent's clone when the parent is in
     * the batch and the source's own parent otherwise; a batch parent that failed makes the
     * sub-task fail too. With link cloning and an epic link field, the field is set to the epic's
     * clone, or to the epic itself outside the batch, if the user can edit that epic and link the
     * new issue.
     */
    private MutableIssue doCreateIssue(IssueClonerState.IssueData data) {
      IssueService.CreateValidationResult vr = data.validationResult;
      assert vr.isValid();
      IssueService.IssueResult ir;
      Long parentId = null;
      Issue parentObject = null;
      if (data.subtask) {
        parentId = data.source.getParentId();
        parentObject = data.source.getParentObject();
        IssueClonerState.IssueData parentData = myState.getIssueData(parentId);
        if (parentData != null) {
          // Parent of the source is being cloned. If parent is not cloned, skip this issue to avoid incorrect parent.
          if (parentData.clone == null) {
            issueError(data.source, null, "parent-not-cloned", parentObject.getKey());
            logger.warn("Cannot clone sub-task " + data.source.getId() + ": parent not cloned");
            return null;
          }
          //noinspection ConstantConditions
          parentId = parentData.clone.getId();
          parentObject = parentData.clone;
        }
        vr.getIssue().setParentObject(parentObject);
        vr.getIssue().setParentId(parentId);
      }
      GhIntegrationHelper ghHelper = getGhHelper();
      if (myState.isCloneLinks() && ghHelper.myEpicLinkCf != null) {
        Issue sourceEpic = ghHelper.getEpic(data.source.getId());
        if (sourceEpic != null) {
          Issue cloneEpic = getCloneIfCloning(sourceEpic);
          // Null means the epic is in the batch but has no clone, which happens when its creation
          // failed.
          if (cloneEpic == null) {
            issueError(data.source, null, "epic-not-cloned", sourceEpic.getKey());
            logger.warn("Cannot clone issue " + data.source.getId() + ": epic not cloned");
            return null;
          }
          if (myState.canEdit(cloneEpic) && myState.canLink(vr.getIssue())) {
            vr.getIssue().setCustomFieldValue(ghHelper.myEpicLinkCf, cloneEpic);
          }
        }
      }
      ir = myIssueService.create(myState.getUser(), vr);
      MutableIssue clone = ir.getIssue();
      // For a created sub-task, the link to its parent is made explicitly; an error there is only
      // logged and the clone is kept.
      if (ir.isValid() && data.subtask) {
        assert clone != null;
        // make sure the created sub-task is linked to its parent
        try {
          mySubTaskManager.createSubTaskIssueLink(parentObject, clone, myState.getUser());
        } catch (Exception e) {
          logger.warn(format("Error creating sub-task link between %s (%s) and %s (%s)",
            parentObject == null ? null : parentObject.getKey(), parentObject == null ? null : parentObject.getId(),
            clone.getKey(), clone.getId()), e);
        }
      }
      // Creation errors are recorded under the source issue, and the method returns null.
      if (!ir.isValid()) {
        appendErrors(data.source, ir.getErrorCollection());
        logger.warn("Error cloning issue " + data.source.getId());
        return null;
      }
      return clone;
    }

    /**
     * Skipped when the user cannot comment in the clone's project; each comment is recreated with
     * its authors, body, group or role visibility, and created and updated dates.
     */
    private void cloneComments(Issue source, Issue clone) {
      if (!myState.isCanCommentProject(clone.getProjectObject()))
        return;
      List<Comment> comments = myCommentManager.getComments(source);
      for (Comment comment : comments) {
        myCommentManager.create(clone, comment.getAuthor(), comment.getUpdateAuthor(), comment.getBody(), comment.getGroupLevel(), comment.getRoleLevelId(), comment.getCreated(), comment.getUpdated(), false, false);
      }
    }

    /**
     * copyAttachments returns one result per attachment; only the left values are handled, each
     * one becoming a warning on the clone.
     */
    private void cloneAttachments(Issue source, Issue clone) {
      if (!myState.isCanAttachProject(clone.getProjectObject()))
        return;
      myAttachmentManager.copyAttachments(source, myState.getUser(), clone.getKey()).entrySet().stream()
        .filter(e -> e.getValue().isLeft())
        .forEach(e-> handleAttachmentCopyError(e.getKey(), e.getValue().left().get(), source, clone));
    }

    private void handleAttachmentCopyError(Long sourceAttachmentId, AttachmentError attachmentError, Issue source, Issue clone) {
      logger.warn("Could not clone attachment with id '{}' for issue with id '{}' and key '{}' with the following error {}",
        sourceAttachmentId, clone.getId(), clone.getKey(), attachmentError.toString());
      issueWarning(clone, null , null, "attachment-copy-error", source.getKey(), sourceAttachmentId);
    }

    /**
     * Copies the source's issue links onto the clone. A link to a batch issue goes to that issue's
     * clone; if that clone does not exist yet the link is skipped, and it is made later from the
     * other side. With A linked to B and A cloned first, the link A' to B' is created through B's
     * inward links when B is cloned. Links to issues outside the batch point at those issues, and
     * all created links share one bulk transaction.
     */
    private void cloneIssueLinks(Issue source, Issue clone, List<JiraChangeEvent> events) {
      long cloneId = nnl(clone.getId());
      if (cloneId <= 0) {
        logger.warn("Clone with bad id in cloneIssueLinks");
        return;
      }
      boolean canLinkClone = myState.canLink(clone);
      boolean canEditClone = myState.canEdit(clone);
      BulkLinkProcessor.BulkLinkTransaction tx = null;
      for (IssueLink link : myIssueLinkManager.getOutwardLinks(source.getId())) {
        Issue linkDestination = link.getDestinationObject();
        // Outward epic links are not copied here; they are gathered for commitGhEpicLinks.
        if (isGhEpicLink(link)) {
          // GH EPIC_LINK field
          Issue dest = getCloneIfCloning(linkDestination);
          boolean isNotCloned = dest == linkDestination;
          // Only targets outside the batch are gathered, and only when the user can edit both the
          // clone and the target.
          if (dest != null && canEditClone && myState.canEdit(dest) && isNotCloned)
          {
            Set<Issue> issues = myGhEpicMap.computeIfAbsent(clone, k -> new HashSet<>());
            issues.add(dest);
          }
          continue;
        }
        if (canClone(link)) {
          long linkTypeId = nnl(link.getLinkTypeId());
          Issue dest = getCloneIfCloning(linkDestination);
          // The link is made when either end can be linked.
          if (dest != null && (canLinkClone || myState.canLink(dest))) {
            long destId = nnl(dest.getId());
            if (linkTypeId > 0 && destId > 0) {
              if (tx == null) {
                tx = myLinkProcessor.begin(myState.getUser());
              }
              tx.createLink(linkTypeId, cloneId, destId);
              events.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, linkTypeId, cloneId, destId));
            }
          }
        }
      }
      for (IssueLink link : myIssueLinkManager.getInwardLinks(source.getId())) {
        if (canClone(link) && !isGhEpicLink(link)) {
          long linkTypeId = nnl(link.getLinkTypeId());
          Issue src = getCloneIfCloning(link.getSourceObject());
          if (src != null && (canLinkClone || myState.canLink(src))) {
            long srcId = nnl(src.getId());
            if (linkTypeId > 0 && srcId > 0) {
              if (tx == null) {
                tx = myLinkProcessor.begin(myState.getUser());
              }
              tx.createLink(linkTypeId, srcId, cloneId);
              events.add(new LinkChangeEvent(JiraChangeType.LINK_CREATED, linkTypeId, srcId, cloneId));
            }
          }
        }
      }
      if (tx != null) {
        tx.commit();
      }
      if (canLinkClone) {
        // Remote links are rebuilt with no id and the clone's issue id; a failed creation adds a
        // warning and the loop goes on.
        for (RemoteIssueLink link : myRemoteLinkManager.getRemoteIssueLinksForIssue(source)) {
          link = new RemoteIssueLinkBuilder(link).id(null).issueId(clone.getId()).build();
          try {
            myRemoteLinkManager.createRemoteIssueLink(link, myState.getUser());
          } catch (CreateException e) {
            issueWarning(clone, null, e, "remote-link-jira-error", source.getKey(), link.getTitle(),
              e.getLocalizedMessage());
          }
        }
      }
    }

    /**
     * Compares link type ids; when no epic link type is known, no link counts as an epic link.
     */
    private boolean isGhEpicLink(IssueLink link) {
      return myGhEpicLinkTypeId != null && nnl(myGhEpicLinkTypeId) == nnl(link.getLinkTypeId());
    }

    /**
     * Links hidden from users, links of the chosen clone-to-source type and links of the system
     * clone type are not copied, so the source's clone links are not repeated on the clone.
     */
    private boolean canClone(IssueLink link) {
      IssueLinkType linkType = link.getIssueLinkType();
      if (!myHiddenLinksHelper.isLinkTypeVisibleToUsers(linkType)) {
        return false;
      }
      long linkTypeId = nnl(link.getLinkTypeId());
      return linkTypeId > 0 && linkTypeId != myCloneLinkTypeId && linkTypeId != mySystemCloneLinkTypeId;
    }

    /**
     * Watchers are added only where the user may manage watchers in the clone's project.
     */
    private void cloneWatchers(Issue source, Issue clone) {
      if (!myState.isCanEditWatchersProject(clone.getProjectObject()))
        return;
      Collection<ApplicationUser> watchers = myWatcherManager.getWatchers(source, myState.getLocale());
      for (ApplicationUser watcher : watchers)
        myWatcherManager.startWatching(watcher, clone);
    }

    /**
     * The created event uses the workflow event source and sends mail only for the projects chosen
     * by checkCanDisableMailNotifications. A dispatch failure is logged, and the link events are
     * reported anyway.
     */
    private void sendNotifications(Issue clone, List<JiraChangeEvent> events) {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("eventsource", "workflow");
      try {
        myIssueEventManager.dispatchEvent(EventType.ISSUE_CREATED_ID, clone, params, myState.getUser(),
          myState.isSendMailProject(clone.getProjectObject()));
      } catch (Exception e) {
        logger.warn("Error sending \"issue created\" notification for " + StructureUtil.getDebugIssueString(clone), e);
      }
      for (JiraChangeEvent event : events) {
        myIssueEventBridge.reportEvent(event);
      }
    }

    /**
     * Passes each cloned epic's collected set to the epic service. The progress total is at least
     * 1, so an empty map still gets a valid range, and the map is set to null in finally, so a
     * second call does nothing.
     */
    private void commitGhEpicLinks(ProgressSink progressSink) {
      if (myGhEpicMap == null)
        return;
      progressSink.initialize(Math.max(myGhEpicMap.size(), 1));
      try {
        if (!myGhEpicMap.isEmpty() && !myEpicServiceWrapper.isAvailable()) {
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
     * The inward option sets the direction: inward makes the source the link's source and the
     * clone its destination, and otherwise it is the reverse. Failed clones, non-positive ids and
     * pairs where neither end can be linked are skipped, and all links are committed in one
     * transaction.
     */
    private void linkClonesToSources(ProgressSink progressSink) {
      if (myCloneLinkTypeId <= 0) return; // no link type -- no link cloning
      boolean inward = myState.getParams().isInwardLink();
      progressSink.initialize(2 * myState.getIssueCount());
      try {
        BulkLinkProcessor.BulkLinkTransaction tx = myLinkProcessor.begin(myState.getUser());

        for (IssueClonerState.IssueData data : myState.getIssueDataObjects()) {
          if (data != null && data.source != null && data.clone != null) {
            long linkSrc = nnl(inward ? data.source.getId() : data.clone.getId());
            long linkDst = nnl(inward ? data.clone.getId() : data.source.getId());
            if (linkSrc > 0 && linkDst > 0) {
              // create "clones" links only when source or clone can be linked
              if (myState.canLink(data.source) || myState.canLink(data.clone)) {
                tx.createLink(myCloneLinkTypeId, linkSrc, linkDst);
              }
            }
          }
          progressSink.increment();
        }

        tx.commit();

      } finally {
        progressSink.complete();
      }
    }

    @Override
    public String toString() {
      return "Issue cloning";
    }
  }



  /**
   * Aborts input validation after its errors have been added; fillInStackTrace returns the
   * exception itself, so no stack trace is captured, and doExecute reads only the cause.
   */
  private static class CloneFailure extends Exception {
    public CloneFailure() {
    }

    public CloneFailure(Throwable cause) {
      super(cause);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }
  }



  /**
   * Thrown by checkNotCancelled and caught in BaseProcess.execute.
   */
  private static class CloneCancelled extends Exception {
  }



  /**
   * Project and issue type pair used as a set key; equality and hash use only the two ids, and the
   * hash is computed once in the constructor.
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

    @Override
    public int hashCode() {
      return myHashCode;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof PtPair))
        return false;
      PtPair that = (PtPair) o;
      return Equals.equals(project.getId(), that.project.getId()) &&
        Equals.equals(type.getId(), that.type.getId());
    }
  }



  /**
   * Reads the epic link field, the epic link type id and the epic issue type id once. getEpic
   * returns null unless both the link type and the issue type are known.
   */
  private class GhIntegrationHelper {
    final CustomField myEpicLinkCf;
    final Long myEpicLinkTypeId;
    final String myEpicIssueType;

    GhIntegrationHelper() {
      myEpicLinkCf = myGreenHopperIntegration.getEpicLinkCustomField();
      myEpicLinkTypeId = JiraFunc.LINKTYPE_ID.la(myGreenHopperIntegration.getEpicLinkType());
      myEpicIssueType = JiraFunc.ISSUETYPE_ID.la(myGreenHopperIntegration.getEpicIssueType());
    }

    boolean isEpicLinkCustomField(CustomField customField) {
      return myEpicLinkCf != null && myEpicLinkCf.getId().equals(customField.getId());
    }

    Issue getEpic(Long issueId) {
      if (myEpicLinkTypeId != null && myEpicIssueType != null) {
        return myGreenHopperIntegration.getEpic(issueId, myEpicLinkTypeId, myEpicIssueType);
      } else {
        return null;
      }
    }
  }
}
