/*
 * Synchronizes a structure forest with Jira Agile epics and issue rank, configured either by an
 * Agile board (rapid view) or by a list of projects plus a rank custom field, and also builds the
 * settings form, the text descriptions and the migrated parameters for that configuration.
 * doResync and doSync both resolve the forest's rows to a sorted list of issue ids without
 * duplicates. They then create an inner Sync object that holds all per-run state and calls the
 * EpicsOut, EpicsIn, RanksOut and RanksIn helpers in a fixed order, re-reading the latest forest
 * after steps that write through the ForestSource. Sync also gives the rank helpers the Agile
 * issue order through lazily cached lists. undo passes recorded actions to the epic accessor and
 * then to RankActionApplier, and reports whatever is left in its working list as not undone.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.func.LongLongProcedure;
import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.forest.raw.ForestScanControl;
import com.almworks.jira.structure.api.forest.raw.ForestScanner;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.sync.AbstractSynchronizer;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SourceOfTruth;
import com.almworks.jira.structure.api.sync.Structure2xBackwardCompatibleSynchronizer;
import com.almworks.jira.structure.api.sync.SyncAuditLogHelper;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.sync.UndoingSynchronizer;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.LongListHashIndex;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.extension.sync.SyncMigrationInternalUtil;
import com.almworks.jira.structure.extension.sync.subtasks.SubTasksSynchronizer;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.agile.EpicServiceWrapper;
import com.almworks.structure.commons.agile.GreenHopperIntegration;
import com.almworks.structure.commons.agile.RankAPIAccessor;
import com.almworks.structure.commons.agile.RapidView;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.RowIssueCache;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.almworks.jira.structure.ext.sync2g.agile.Structure2xGHSyncParams;
import com.atlassian.fugue.Either;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;
import com.atlassian.query.order.SortOrder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;

import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every field is a collaborator set in the constructor, plus the rename-map supplier, so this
 * object keeps no per-run state; doSync and doResync put all mutable state in a new Sync instance.
 */
@SuppressWarnings("UnusedDeclaration")
public class AgileSynchronizer extends AbstractSynchronizer implements Structure2xBackwardCompatibleSynchronizer, UndoingSynchronizer {
  private static final Logger log = LoggerFactory.getLogger(AgileSynchronizer.class);

  /**
   * The form key and its two values pick the configuration mode: "rapidview" means board mode and
   * "classic" means project mode, both in buildParametersFromForm and in addFormParameters.
   */
  private static final String SYNC_MODE = "mode";
  private static final String SYNC_BY_VIEW = "rapidview";
  private static final String SYNC_BY_PROJECTS = "classic";

  private final StructurePluginHelper myHelper;
  private final GreenHopperIntegration myIntegration;
  private final ConstantsManager myConstantsManager;
  private final IssueLinkManager myLinkManager;
  private final IssueEventBridge myEventBridge;
  private final CustomFieldManager myCustomFieldManager;
  private final ItemResolver myItemResolver;
  private final SyncToolsFactory mySyncTools;
  private final PermissionManager myPermissionManager;
  private final SubTasksSynchronizer mySubtaskSync;

  /**
   * Used only by migrateParameters, where it lets older serialized parameter classes be read under
   * their current class.
   */
  private final RenameMapSupplier myMigrationRenameMapSupplier = new RenameMapSupplier();

  public AgileSynchronizer(StructureComponents structureComponents, StructurePluginHelper helper,
    GreenHopperIntegration integration, CustomFieldManager customFieldManager, ConstantsManager constantsManager,
    IssueLinkManager linkManager, IssueEventBridge eventBridge, ItemResolver itemResolver, SyncToolsFactory syncTools,
    SubTaskManager subTaskManager, PermissionManager permissionManager)
  {
    super(structureComponents);
    myHelper = helper;
    myIntegration = integration;
    myCustomFieldManager = customFieldManager;
    myConstantsManager = constantsManager;
    myLinkManager = linkManager;
    myEventBridge = eventBridge;
    myItemResolver = itemResolver;

    mySyncTools = syncTools;
    myPermissionManager = permissionManager;
    // The subtask synchronizer is built here from the same collaborators rather than passed in,
    // and forceSubtasks reuses it on every run.
    mySubtaskSync = new SubTasksSynchronizer(structureComponents, itemResolver, subTaskManager, constantsManager,
      helper);
  }

  /**
   * Availability depends only on whether the Agile rank classes can be loaded and verified, and
   * each call builds a fresh accessor to test this.
   */
  public boolean isAvailable() {
    return createRankAPIAccessor() != null;
  }

  @Nullable
  private RankAPIAccessor createRankAPIAccessor() {
    try {
      RankAPIAccessor accessor = new RankAPIAccessor();
      accessor.verifyClasses();
      return accessor;
    } catch (Exception | LinkageError e) {
      log.debug("cannot load Agile API classes", e);
      return null;
    }
  }

  public boolean isAutosyncSupported() {
    return true;
  }

  @Nullable
  private AgileSyncParams getAgileParams(@Nullable Object parameters) {
    Map<String, Object> map = castParameters(parameters);
    if (map == null)
      return null;
    AgileSyncParams params = new AgileSyncParams(map);
    String problem = params.verify();
    if (problem != null) {
      log.warn("Agile synchronizer params problem: {}\nparameters: {}", problem, params.toMap());
      return null;
    }
    return params;
  }


  /**
   * Turns a custom field id into a display name for the description. A null or empty id gives the
   * localized "none" text, and an id that is not among the given fields gives "?".
   */
  private String getFieldName(String fieldId, List<CustomField> fields) {
    fieldId = StructureUtil.nn(fieldId);
    String fieldName;
    if (fieldId.length() > 0) {
      CustomField cf = JiraFunc.CUSTOMFIELD_ID.find(fields, fieldId);
      fieldName = cf == null ? "?" : cf.getName();
    } else {
      fieldName = getText("s.generic.none");
    }
    return fieldName;
  }

  /**
   * Gives "?" when there is no id or when the integration returns no name for the current user, so
   * descriptions never show null.
   */
  private String getRapidViewName(Long rapidViewId) {
    if (rapidViewId == null)
      return "?";
    String name = myIntegration.getRapidViewName(myHelper.getUser(), rapidViewId);
    return name == null ? "?" : name;
  }

  /**
   * Empty when the integration has no rapid view support, and then addDefaultFormParameters puts
   * no default viewId.
   */
  public List<RapidView> getRapidViews() {
    return canUseRapidViews() ? myIntegration.getRapidViews(myHelper.getUser()) : Collections.<RapidView>emptyList();
  }

  /**
   * Enabled projects, narrowed to those the current user can browse; every project lookup in this
   * class goes through this list.
   */
  public List<Project> getEligibleProjects() {
    return JiraFunc.browseableBy(myHelper.getUser()).filter(myHelper.getConfiguration().getCurrentlyEnabledProjects());
  }

  /**
   * Keeps the order of the eligible project list, not the order of pids. Ids that are not eligible
   * are dropped without notice, and duplicate ids collapse in the HashSet. For example, pids [7,
   * 3, 7] with only project 3 eligible gives just project 3.
   */
  public List<Project> getSelectedProjects(Collection<Long> pids) {
    if (pids == null)
      return Collections.emptyList();
    La<Project, Boolean> filter = JiraFunc.PROJECT_ID.supply(La.inCollection(new HashSet<Long>(pids)));
    return filter.filter(getEligibleProjects());
  }

  /**
   * Maps each rank custom field to the subset of the given projects that JiraFunc.hasCustomField
   * accepts for it. Fields with no such project are left out, and the LinkedHashMap keeps the
   * field manager's order.
   */
  public Map<CustomField, List<Project>> getRankFieldMap(Collection<Project> projects) {
    final RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor == null)
      return Collections.emptyMap();
    return getFieldMap(projects, new La<CustomField, Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        return rankAccessor.isRankCustomField(argument);
      }
    });
  }

  /**
   * Filters all custom fields first and then pairs each survivor with its applicable projects,
   * skipping those with none.
   */
  private Map<CustomField, List<Project>> getFieldMap(Collection<Project> projects, La<CustomField, Boolean> filter) {
    LinkedHashMap<CustomField, List<Project>> r = new LinkedHashMap<>();
    List<CustomField> customFields = myCustomFieldManager.getCustomFieldObjects();
    customFields = filter.filter(customFields);
    for (CustomField customField : customFields) {
      List<Project> applicable = JiraFunc.hasCustomField(customField).filter(projects);
      if (applicable.isEmpty())
        continue;
      r.put(customField, applicable);
    }
    return r;
  }

  /**
   * Unlike getRankFieldMap, a field is kept only if it is in scope for every given project. For
   * example, with two projects and a rank field scoped to just one of them, the field is excluded.
   */
  public List<CustomField> getRankFields(List<Project> projects) {
    final RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor == null)
      return Collections.emptyList();
    return getFields(projects, new La<CustomField, Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        return rankAccessor.isRankCustomField(argument);
      }
    });
  }

  /**
   * An empty or null project list gives no fields at all, not every field. A field passes only
   * when it is non-null, the filter accepts it and isInScope holds for each project with the issue
   * type ids expanded here.
   */
  private List<CustomField> getFields(final List<Project> projects, final La<CustomField, Boolean> filter) {
    if (projects == null || projects.isEmpty())
      return Collections.emptyList();
    List<CustomField> all = myCustomFieldManager.getCustomFieldObjects();
    final List<String> ids = myConstantsManager.expandIssueTypeIds(Collections.singleton("-4"));
    return new La<CustomField, Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        if (argument == null)
          return false;
        if (!filter.accepts(argument))
          return false;
        for (Project project : projects) {
          if (!argument.isInScope(project, ids))
            return false;
        }
        return true;
      }
    }.filter(all);
  }

  /**
   * Adds one localized line saying whether ranking is independent or consecutive.
   */
  private void addRankingLine(ImmutableList.Builder<String> b, AgileSyncParams p) {
    b.add(p.isIndependentRanking() ? getText("s.ext.sync.gh.desc.ranking.independent") :
      getText("s.ext.sync.gh.desc.ranking.consecutive"));
  }

  /**
   * Board mode wins whenever viewId is non-zero. Otherwise the text names the single project,
   * gives a count for several projects, or uses "?" when the list is empty or the single project
   * is not eligible.
   */
  @Nullable
  public String getConfigDescription(@Nullable Object parameters) {
    AgileSyncParams p = getAgileParams(parameters);
    if (p == null)
      return "";
    long rapidViewId = p.getViewId();
    if (rapidViewId != 0L)
      return getText("s.ext.sync.gh.pd.rapidview", getRapidViewName(rapidViewId), rapidViewId);
    List<Project> projects = getEligibleProjects();
    List<Long> pids = p.getProjects();
    String name;
    if (pids.isEmpty())
      name = "?";
    else if (pids.size() == 1) {
      Project project = JiraFunc.PROJECT_ID.find(projects, pids.get(0));
      name = project == null ? "?" : project.getName();
    } else
      name = getText("s.ext.sync.gh.pd.n-projects", pids.size());
    return getText("s.ext.sync.gh.pd.project", name);
  }

  @Nullable
  public List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    // Lines appear in a fixed order: source of truth, epics, then mode-specific lines. In board
    // mode the rank and ranking lines appear only when rank sync is on. In project mode the rank
    // line always appears, showing the field name or "none", and the ranking line follows only
    // when a rank field is set.
    ImmutableList.Builder<String> r = ImmutableList.builder();
    AgileSyncParams p = getAgileParams(parameters);
    if (p == null)
      return Collections.emptyList();
    SourceOfTruth sourceOfTruth = p.getSourceOfTruth();
    String sot = getText("s.ext.sync.source-of-truth.+" + sourceOfTruth.getCode());
    r.add(getText("s.ext.sync.source-of-truth.description.short", sot));
    if (p.isSyncEpics()) {
      r.add(getText("s.ext.sync.gh.pd.rapidview.epics"));
    }
    long rapidViewId = p.getViewId();
    if (rapidViewId != 0L) {
      if (p.isSyncRank()) {
        r.add(getText("s.ext.sync.gh.pd.rapidview.rank"));
        addRankingLine(r, p);
      }
      if (p.isForceSubtasks())
        r.add(getText("s.ext.sync.gh.pd.subtasks"));
    } else {
      List<Project> selectedProjects = getSelectedProjects(p.getProjects());
      // The full project list is shown only for more than one selected project, because the short
      // description already names a single project.
      if (selectedProjects.size() > 1) {
        StringBuilder b = new StringBuilder();
        for (Project project : selectedProjects) {
          if (b.length() > 0)
            b.append(", ");
          b.append(project.getName());
        }
        r.add(getText("s.ext.sync.gh.pd.n-projects-full", b.toString()));
      }
      if (p.isForceSubtasks())
        r.add(getText("s.ext.sync.gh.pd.subtasks"));

      r.add(getText("s.ext.sync.gh.pd.rank", getFieldName(p.getRankField(), getRankFields(selectedProjects))));
      if (StringUtils.isNotEmpty(p.getRankField()))
        addRankingLine(r, p);
    }
    return r.build();
  }

  /**
   * Defaults to the first board offered, if any, and turns epic sync on only when epic links can
   * be used, with Jira as the source of truth.
   */
  public void addDefaultFormParameters(@NotNull Map<String, Object> params) {
    RapidView defaultView = Util.first(getRapidViews().iterator());
    if (defaultView != null)
      params.put("viewId", defaultView.getId());
    params.put("syncEpics", canUseEpicLinks());
    params.put("syncRank", true);
    params.put("independentRanking", true);
    params.put("subtasks", true);
    params.put("sourceOfTruth", SourceOfTruth.JIRA.getCode());
  }

  @Override
  @Nullable
  public Object buildParametersFromForm(@NotNull Map<String, ?> form, @NotNull JiraWebActionSupport action) {
    // The fields shared by both modes are read first. Board mode is chosen only when the mode is
    // "rapidview" and a viewId is present; otherwise the form goes through project-mode
    // validation.
    AgileParamsBuilder builder = new AgileParamsBuilder()
      .withSourceOfTruth(SourceOfTruth.fromCode(StructureUtil.getSingleParameter(form, "sourceOfTruth")))
      .withIndependentRanking(StructureUtil.getSingleParameterBoolean(form, "independentRanking"))
      .withForceSubtasks(StructureUtil.getSingleParameterBoolean(form, "subtasks"));
    String mode = StructureUtil.getSingleParameter(form, SYNC_MODE);
    String viewId = StructureUtil.getSingleParameter(form, "viewId");
    if (SYNC_BY_VIEW.equals(mode) && viewId != null)
      buildRapidViewParameters(form, action, builder, viewId);
    else
      buildProjectParameters(form, action, builder);
    // Validation problems are recorded on the action, and the map is still built and returned.
    return builder.build().toMap();
  }

  /**
   * withView(null) clears any board, so the built parameters describe project mode only. A rank
   * field must appear among the rank fields in scope for all selected projects; a field that fails
   * this is reported and treated as not syncing rank.
   */
  private void buildProjectParameters(Map<String, ?> form, JiraWebActionSupport action, AgileParamsBuilder builder) {
    builder.withView(null);
    List<Long> projectIds = Util.decodeList(StructureUtil.getSingleParameter(form, "projects"), StructureUtil.STRING_LONG);
    List<Project> projects = getSelectedProjects(projectIds);
    if (projects.isEmpty())
      action.addError("project", getText("s.ext.sync.gh.form.error.noproject"));
    else
      builder.withProjects(JiraFunc.PROJECT_ID.arrayList(projects));
    String rank = StructureUtil.nn(StructureUtil.getSingleParameter(form, "rankField"));
    if (StringUtils.isNotEmpty(rank)) {
      if (JiraFunc.CUSTOMFIELD_ID.find(getRankFields(projects), rank) == null) {
        action.addError("rankField", getText("s.ext.sync.gh.form.error.badrankfield"));
        // Clearing rank makes syncRank false below, so an invalid field together with epics turned
        // off also triggers the nothing-to-sync error.
        rank = null;
      } else {
        builder.withRankField(rank);
      }
    }
    boolean syncEpics = isSyncEpics(form);
    boolean syncRank = StringUtils.isNotEmpty(rank);
    if (!syncEpics && !syncRank)
      action.addError("syncEpics", getText("s.ext.sync.gh.form.error.nothingtosync"));
    builder.withSyncEpics(syncEpics).withSyncRank(syncRank);
  }

  /**
   * A viewId that fails to parse becomes -1 and is reported as an error. Rank sync is a plain
   * checkbox here because the board itself supplies the rank field.
   */
  private void buildRapidViewParameters(Map<String, ?> form, JiraWebActionSupport action, AgileParamsBuilder builder,
    String rapidview)
  {
    long viewId = StructureUtil.lv(rapidview, -1L);
    if (viewId >= 0)
      builder.withView(viewId);
    else
      action.addError("viewId", getText("s.ext.sync.gh.form.error.badrapidviewfield"));
    boolean syncEpics = isSyncEpics(form);
    boolean syncRank = StructureUtil.getSingleParameterBoolean(form, "syncRank");
    if (!syncEpics && !syncRank)
      action.addError("syncEpics", getText("s.ext.sync.gh.form.error.nothingtosync.rapidview"));
    builder.withSyncEpics(syncEpics).withSyncRank(syncRank);
  }

  /**
   * Epic sync counts as requested only when the checkbox is set and epic links are usable, so the
   * form cannot turn it on where the epic service is missing.
   */
  private boolean isSyncEpics(Map<String, ?> formParameters) {
    return StructureUtil.getSingleParameterBoolean(formParameters, "syncEpics") && canUseEpicLinks();
  }

  /**
   * Reverses buildParametersFromForm: board configurations fill viewId and syncRank, project
   * configurations fill a comma-separated project id list and the rank field, and both fill the
   * shared fields.
   */
  public void addFormParameters(@Nullable Object syncParams, @NotNull Map<String, Object> form) {
    AgileSyncParams params = getAgileParams(syncParams);
    if (params == null)
      return;
    long viewId = params.getViewId();
    if (viewId != 0L) {
      form.put(SYNC_MODE, SYNC_BY_VIEW);
      form.put("viewId", viewId);
      form.put("syncRank", params.isSyncRank());
    } else {
      form.put(SYNC_MODE, SYNC_BY_PROJECTS);
      form.put("projects", StringUtils.join(params.getProjects(), ','));
      form.put("rankField", params.getRankField());
    }
    form.put("sourceOfTruth", params.getSourceOfTruth().getCode());
    form.put("syncEpics", params.isSyncEpics());
    form.put("subtasks", params.isForceSubtasks());
    form.put("independentRanking", params.isIndependentRanking());
  }

  @Nullable
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    AgileSyncParams params = getAgileParams(parameters);
    if (params == null)
      return null;
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    builder.add(getText("s.ext.sync.effect.structure.hierarchy"));
    if (params.isSyncEpics() && params.getSourceOfTruth() == SourceOfTruth.STRUCTURE) {
      builder.add(getText("s.ext.sync.gh.effect.epic.update")).add(getText("s.ext.sync.gh.effect.epic.remove"));
    }
    if ((params.isSyncRank() || StringUtils.isNotEmpty(params.getRankField()))
      && (params.getSourceOfTruth() == SourceOfTruth.STRUCTURE || isAlwaysHoldRankInvariant()))
    {
      builder.add(getText("s.ext.sync.gh.effect.rank"));
    }
    return builder.build();
  }

  public boolean canUseEpicLinks() {
    return getEpicServiceWrapper().isAvailable();
  }

  public boolean canUseRapidViews() {
    return myIntegration.supportsRapidViews();
  }

  @NotNull
  private EpicServiceWrapper getEpicServiceWrapper() {
    return myIntegration.getEpicServiceWrapper();
  }

  /**
   * Every forest row goes through the row cache, and the ids it reports are collected. sortUnique
   * then leaves them ascending with no duplicates, so an issue placed in several rows appears
   * once.
   */
  private static LongList getStructureIssues(Forest forest, RowIssueCache rowIssueCache) {
    final LongArray issuesInStructure = new LongArray();
    rowIssueCache.resolveRowIdsToIssues(forest.getRows().iterator(), false,
      new LongLongProcedure() {
        @Override
        public void invoke(long rowId, long issueId) {
          issuesInStructure.add(issueId);
        }
      });
    issuesInStructure.sortUnique();
    return issuesInStructure;
  }

  /**
   * A full pass that reads the latest forest once up front. The dark feature is read here and
   * passed in, so a single run sees one value.
   */
  @NotNull
  public SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource ufs)
    throws StructureException
  {
    startSync();
    final Forest forest = ufs.getLatest().getForest();
    RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    LongList structureIssues = getStructureIssues(forest, rowIssueCache);
    return new Sync(instance).resync(ufs, forest, rowIssueCache, structureIssues,
      isAlwaysHoldRankInvariant());
  }

  /**
   * An incremental pass driven by the recorded Jira and structure events in data. It uses a new
   * Sync, so all scope and change sets start empty.
   */
  @NotNull
  public SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data,
    @NotNull ForestSource ufs) throws StructureException
  {
    startSync();
    final Forest forest = ufs.getLatest().getForest();
    RowIssueCache rowIssueCache = new RowIssueCache(myRowManager);
    LongList structureIssues = getStructureIssues(forest, rowIssueCache);
    return new Sync(instance).sync(data, ufs, forest, rowIssueCache, structureIssues);
  }

  /**
   * Points SyncLogger.get() at this class's logger before each run, so messages from Sync and from
   * helpers that log through SyncLogger.get() go there.
   */
  private void startSync() {
    SyncLogger.get().setLogger(log);
  }

  @Override
  @Nullable
  public Map<String, Object> migrateParameters(@NotNull byte[] params) throws StructureException {
    Structure2xGHSyncParams r =
      SyncMigrationInternalUtil.restoreStructure2xParameters(params, Structure2xGHSyncParams.class, myMigrationRenameMapSupplier);
    log.debug("Old parameters: {}", r.toString());
    Long viewId = r.getRapidViewId();
    boolean rapidViewMode = viewId != null;
    AgileParamsBuilder b = new AgileParamsBuilder().
      withForceSubtasks(r.isForceSubtasks()).
      withIndependentRanking(r.isRerankOnlySiblings()).
      withSourceOfTruth(SourceOfTruth.JIRA);
    // A stored board id selects board mode. Otherwise project mode is used, and epic sync is on if
    // the old settings named either an epic field or an epic type.
    if (rapidViewMode)
      return b.
        withView(viewId).
        withSyncEpics(r.isRapidViewSyncEpics()).
        withSyncRank(r.isRapidViewSyncRank()).
        build().toMap();
    else
      return b.withProjects(r.getProjects()).
        withSyncEpics(r.getEpicField() != null || r.getEpicType() != null).
        withRankField(r.getRankField()).
        build().toMap();
  }

  /**
   * Works on a copy of actions. The epic accessor is offered the actions first and the rank
   * applier second, and each handler's results are appended in that order. The accessor is built
   * with no base query and a logger that has no structure context.
   */
  @Override
  public List<MapObject> undo(List<MapObject> actions) {
    List<MapObject> actionsToUndo = new ArrayList<>(actions);
    List<MapObject> resultActions = new ArrayList<>();
    SyncLogger slog = new SyncLogger(log, null, myStructureManager, myRowManager, false);
    Either<String, EpicAccessor> epicAccessor = createEpicAccessor(myIntegration.getEpicIssueType(), null, slog);
    if (epicAccessor.isRight()) {
      List<MapObject> epicActions = epicAccessor.right().get().undo(actionsToUndo);
      resultActions.addAll(epicActions);
    }

    RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor != null) {
      LongArray reorderedIssues = new LongArray();
      List<MapObject> rankActions = RankActionApplier.undo(actionsToUndo, rankAccessor, myHelper, reorderedIssues);
      resultActions.addAll(rankActions);
      // Issues whose rank was restored are announced as GH_RANK_UPDATED changes so that listeners
      // see the reordering.
      myEventBridge.reportChanges(reorderedIssues, JiraChangeType.GH_RANK_UPDATED);
    }

    if (!actionsToUndo.isEmpty()) {
      reportUnconsumedActions(actionsToUndo, epicAccessor, rankAccessor, resultActions);
    }
    return resultActions;
  }

  /**
   * Sorts leftover actions by their "type" value into epic actions, rank actions and unknown
   * types, and adds at most one failure entry per group with a reason. The epic reason is the
   * accessor's Left message when creation failed, and otherwise "unknown".
   */
  private static void reportUnconsumedActions(List<MapObject> actions,
    Either<String, EpicAccessor> epicAccessor, RankAPIAccessor rankAccessor, List<MapObject> resultActions)
  {
    List<Map<String, ?>> epicActions = new ArrayList<>();
    List<Map<String, ?>> rankActions = new ArrayList<>();
    ListMultimap<String, Map<String, ?>> unknownActionsByType = ArrayListMultimap.create();
    for (MapObject action : actions) {
      String type = StructureUtil.nn(action.getString("type"));
      switch (type) {
      case "changeEpic":
      case "removeFromEpic":
        epicActions.add(action.asImmutableMap());
        break;
      case "updateRank":
        rankActions.add(action.asImmutableMap());
        break;
      default:
        unknownActionsByType.put(type, action.asImmutableMap());
        break;
      }
    }

    if (!epicActions.isEmpty()) {
      String reason = epicAccessor.isLeft() ? epicAccessor.left().get() : "unknown";
      resultActions.add(new MapObject(ImmutableMap.builder()
        .put("type", "changeEpic")
        .put("notUndoneActions", epicActions)
        .putAll(SyncAuditLogHelper.getFailureDescription(reason, null))
        .build()));
    }

    if (!rankActions.isEmpty()) {
      String reason = rankAccessor == null ? "cannot access Agile rank API" : "unknown";
      resultActions.add(new MapObject(ImmutableMap.builder()
        .put("type", "updateRank")
        .put("notUndoneActions", rankActions)
        .putAll(SyncAuditLogHelper.getFailureDescription(reason, null))
        .build()));
    }

    if (!unknownActionsByType.isEmpty()) {
      String reason = "unknown Agile actions";
      resultActions.add(new MapObject(ImmutableMap.builder()
        .put("notUndoneActionsByType", unknownActionsByType)
        .putAll(SyncAuditLogHelper.getFailureDescription(reason, null))
        .build()));
    }
  }

  /**
   * Checks run in order and the first one that fails returns a Left with its reason. A Right comes
   * only when the Agile version is at least 60100, the epic link type exists, the epic issue type
   * is non-null and the epic service wrapper is available.
   */
  @NotNull
  private Either<String, EpicAccessor> createEpicAccessor(IssueType epicIssueType, Query baseGreenHopperQuery,
    SyncLogger slog)
  {
    if (myIntegration.getGreenHopperVersion() < 60100)
      return Either.left("unsupported Agile version: " + myIntegration.getGreenHopperVersion());
    IssueLinkType linkType = myIntegration.getEpicLinkType();
    if (linkType == null)
      return Either.left("cannot find epic link type");
    if (epicIssueType == null)
      return Either.left("epic issue type is null");
    EpicServiceWrapper wrapper = getEpicServiceWrapper();
    if (!wrapper.isAvailable()) {
      return Either.left("cannot create EpicService wrapper");
    }
    return Either.right(new EpicAccessor(myHelper, myEventBridge, slog,
      epicIssueType, baseGreenHopperQuery, myLinkManager, linkType, wrapper, mySyncTools));
  }


  /**
   * State for one run. The constructor reads the configuration and creates the four direction
   * helpers, and resync or sync then calls them in order. The instance passes itself to RanksOut
   * and RanksIn as the AgileIssuesProvider, so they read the Agile issue order from getAgileIssues
   * and getAgilePositionMap.
   */
  private class Sync implements AgileIssuesProvider {
    private final EpicAccessor myEpicAccessor;
    private final IssueType myEpicType;
    private final SourceOfTruth mySourceOfTruth;
    private final boolean myIndependentRanking;
    private final Query myBaseGreenHopperQuery;
    private final EpicsOut myEpicsOut;
    private final EpicsIn myEpicsIn;
    private final RanksOut myRanksOut;
    private final RanksIn myRanksIn;

    /**
     * Filled lazily from the base query; null means not loaded yet, and clearIssueCaches sets it
     * back to null.
     */
    private LongList myAgileIssues;
    private LongListHashIndex myAgilePositionMap;
    private Query myRapidViewQuery;
    private long myRapidViewId;
    private List<Long> myProjectIds;
    private List<Project> myProjects;
    private final boolean mySyncEpics;
    private final boolean myForceSubtasks;
    @Nullable
    private CustomField myRankField;
    @Nullable
    private RankAPIAccessor myRankAccessor;

    /**
     * Set to empty in resync and taken from the incremental data in collectFullChangesInScope.
     */
    private LongList myStructureChangedSorted;
    private LongList myJiraChangedIssuesSorted;

    /**
     * Epic and story scope sets are filled by index matches against the epic and story queries.
     * The same set objects are passed to the EpicsOut and EpicsIn constructors.
     */
    private final LongOpenHashSet myEpicsInScope = new LongOpenHashSet();
    private final LongOpenHashSet myStoriesInScope = new LongOpenHashSet();
    /**
     * Change accumulators grow across the steps of one run and feed later rank-out, rank-in and
     * enslave calls, and hasChanges reads them.
     */
    private final LongOpenHashSet myChangedParentRows = new LongOpenHashSet();
    private final LongOpenHashSet myChangedParentIssues = new LongOpenHashSet();
    private final LongOpenHashSet myChangedSubIssues = new LongOpenHashSet();
    private final LongOpenHashSet myPossibleEscapees = new LongOpenHashSet();
    /**
     * True only when the running user may edit the structure; it gates epics-in, rank-in, forced
     * subtasks and the whole incremental pass.
     */
    private final boolean myCanSyncIn;

    /**
     * Throws INVALID_PARAMETER for unusable parameters, a missing epic issue type, an inaccessible
     * board, an epic service that is unavailable in board mode, or no accessible projects. A
     * missing rank accessor or rank field only logs a warning and leaves rank sync off.
     */
    private Sync(SyncInstance instance) throws StructureException {
      AgileSyncParams params = getAgileParams(instance.getParameters());
      if (params == null) {
        log.warn("cannot run: empty parameters");
        throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problems");
      }
      mySourceOfTruth = params.getSourceOfTruth();
      myIndependentRanking = params.isIndependentRanking();
      mySyncEpics = params.isSyncEpics();
      myEpicType = myIntegration.getEpicIssueType();
      if (myEpicType == null) {
        log.warn("cannot run: cannot determine epic issue type");
        throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problems");
      }
      if (params.getViewId() != 0L) {
        myRapidViewId = params.getViewId();
        myRapidViewQuery = myIntegration.getRapidViewFilterQuery(myHelper.getUser(), myRapidViewId);
        if (myRapidViewQuery == null) {
          log.warn("cannot run: rapid view {} is not accessible", myRapidViewId);
          throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problems");
        }

        // verify epic accessor
        if (!getEpicServiceWrapper().isAvailable()) {
          log.warn("cannot run: cannot create epic accessor");
          throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problems");
        }

        if (params.isSyncRank()) {
          myRankAccessor = createRankAPIAccessor();
          if (myRankAccessor != null) {
            myRankField = myIntegration.getRankFieldFromRapidView(myRapidViewId, myHelper.getUser(), myRankAccessor);
            if (myRankField == null)
              log.warn("cannot sync rank: cannot access rank field for board {}", myRapidViewId);
          } else {
            log.warn("cannot sync rank: failed to create Rank API accessor");
          }
        }
      } else {
        myProjectIds = params.getProjects();
        List<Project> projects = getSelectedProjects(myProjectIds);
        if (projects.isEmpty()) {
          log.warn("cannot run: projects {} are not accessible", myProjectIds);
          throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problems");
        }
        myProjects = projects;
        String rankFieldName = params.getRankField();
        if (rankFieldName != null) {
          myRankField = JiraFunc.CUSTOMFIELD_ID.find(getRankFields(projects), rankFieldName);
          if (myRankField != null)
            myRankAccessor = createRankAPIAccessor();
          else
            log.warn("sync problem: rank field {} is not accessible", rankFieldName);
        }
      }

      // Order matters here: the base query needs myRapidViewQuery or myProjects and myRankField,
      // and the epic accessor needs the base query.
      myBaseGreenHopperQuery = getBaseGreenHopperQuery();
      myEpicAccessor = createServiceEpicAccessor(myEpicType);
      myCanSyncIn = isSyncInPermitted(instance);

      // In board mode myProjects stays null, so the permission checks, which only test a
      // single-project list, let epics-out and rank-out through.
      boolean syncEpicsOut = mySyncEpics && isSyncOutEpicsPermitted(myProjects);
      boolean syncEpicsIn = mySyncEpics && myCanSyncIn;

      // A null field turns that rank direction off, so rank-out needs the Resolve Issues check and
      // rank-in needs structure edit permission.
      CustomField rankOutField = isSyncOutRankPermitted(myProjects) ? myRankField : null;
      CustomField rankInField = myCanSyncIn ? myRankField : null;
      myForceSubtasks = params.isForceSubtasks() && myCanSyncIn;

      myEpicsOut =
        new EpicsOut(syncEpicsOut, mySourceOfTruth, myEpicsInScope, myStoriesInScope, myEpicAccessor);
      myEpicsIn =
        new EpicsIn(syncEpicsIn, myEpicAccessor, myRowManager, myItemResolver, myEpicsInScope, myStoriesInScope);
      myRanksOut =
        new RanksOut(rankOutField, myHelper, myIndependentRanking, this, myRankAccessor, myBaseGreenHopperQuery,
          myConstantsManager);
      myRanksIn = new RanksIn(rankInField, this);
    }

    @NotNull
    private EpicAccessor createServiceEpicAccessor(IssueType epicType) throws StructureException {
      Either<String, EpicAccessor> epicAccessor =
        createEpicAccessor(epicType, myBaseGreenHopperQuery, SyncLogger.get());
      if (epicAccessor.isLeft()) {
        String problem = epicAccessor.left().get();
        log.warn(problem);
        throw StructureErrors.INVALID_PARAMETER.withMessage("Agile Synchronizer configuration problem: " + problem);
      }
      return epicAccessor.right().get();
    }

    /**
     * Candidates are the issues that have epics plus every issue in the structure, matched against
     * the story and epic queries to fill the scope sets. With the structure as source of truth,
     * epics and rank are pushed out first. Epics, subtasks and rank are then pulled in, and rank
     * may be pushed out again afterwards.
     */
    public SyncRunAuditEntry resync(ForestSource ufs, Forest forest, RowIssueCache rowIssueCache,
      LongList structureIssues, boolean alwaysHoldRankInvariant)
      throws StructureException
    {
      try {
        Query epicsQuery = createEpicsQuery(myEpicType);
        Query storiesQuery = createStoriesQuery(myEpicType);

        LongList ghIssues = myEpicAccessor.getGHIssuesWithEpics(null);
        LongArray allIssues = LongCollections.collectLists(ghIssues, structureIssues);
        allIssues.sortUnique();

        myStructureChangedSorted = LongArray.EMPTY;
        try {
          myHelper.matchIssuesSorted(allIssues, storiesQuery, true, myStoriesInScope);
          myHelper.matchIssuesSorted(allIssues, epicsQuery, true, myEpicsInScope);
        } catch (SearchException e) {
          throw InternalErrors.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
        }

        // Rank-out runs in full mode with nothing forbidden to move, so with the structure as
        // source of truth Jira is made to follow the whole forest order.
        if (mySourceOfTruth == SourceOfTruth.STRUCTURE) {
          myEpicsOut.resync(forest, rowIssueCache, myStoriesInScope, LongOpenHashSet.createFrom(structureIssues));
          myRanksOut.sync(forest, rowIssueCache, LongSet.EMPTY, true, myChangedParentRows, myChangedParentIssues,
            myChangedSubIssues, null);
        }
        EpicsIn.Changes epicsInChanges = myEpicsIn.sync(ufs, forest, rowIssueCache, myStoriesInScope, myEpicsInScope);
        myChangedParentRows.addAll(epicsInChanges.changedParentRows);
        // Epics-in reports the rows and issues whose parent changed, so the later rank steps cover
        // them.
        myChangedSubIssues.addAll(epicsInChanges.changedParentIssues);

        if (myForceSubtasks) {
          forceSubtasks(ufs, rowIssueCache, LongCollections.union(myStoriesInScope, myEpicsInScope), null);
        }

        LongSet parentsWithRankChanges = myRanksIn.sync(ufs, null, rowIssueCache, true);
        // Pushing rank out again after the pull needs either the structure as source of truth or
        // the dark feature. The forest is re-read because EpicsIn, forced subtasks and RanksIn may
        // have written to it through ufs.
        if (mySourceOfTruth == SourceOfTruth.STRUCTURE || alwaysHoldRankInvariant) {
          myChangedParentRows.addAll(parentsWithRankChanges);

          forest = ufs.getLatest().getForest();
          myRanksOut.sync(forest, rowIssueCache, LongSet.EMPTY, true,
            myChangedParentRows, myChangedParentIssues, myChangedSubIssues, null);

          if (mySourceOfTruth == SourceOfTruth.JIRA) {
            // With consecutive ranking the pull always counts as changed. With independent ranking
            // it counts only if something has piled up, and the pull is then limited to the
            // changed parent rows.
            boolean changed = !myIndependentRanking || hasChanges(LongSet.EMPTY);
            myRanksIn.sync(ufs, myIndependentRanking ? myChangedParentRows : null, rowIssueCache, changed);
          }
        }

        // The audit entry lists the epic-out actions, when that step ran, followed by rank-out
        // actions.
        List<MapObject> actions = new ArrayList<>();
        if (myEpicsOut.getChanges() != null)
          actions.addAll(myEpicsOut.getChanges().actions);
        actions.addAll(myRanksOut.getActions());
        return success(actions);
      } finally {
        // Resets the epic accessor whether or not the pass throws.
        myEpicAccessor.reset();
      }
    }

    public SyncRunAuditEntry sync(IncrementalSyncData data, ForestSource ufs, Forest forest,
      RowIssueCache rowIssueCache, LongList structureIssues)
      throws StructureException
    {
      // Without structure edit permission an incremental run returns a failure audit entry instead
      // of throwing, because every step below may write to the forest.
      if (!myCanSyncIn) {
        SyncLogger.get().warn("Cannot handle incremental change due to lack of structure edit permissions");
        return failure("cannot edit structure");
      }
      try {
        // Scope here comes only from issues already in the structure. collectFullChangesInScope
        // adds the changed epics and stories found through the events.
        myHelper.matchIssuesSorted(structureIssues, createEpicsQuery(myEpicType), true, myEpicsInScope);
        myHelper.matchIssuesSorted(structureIssues, createStoriesQuery(myEpicType), true, myStoriesInScope);
      } catch (SearchException e) {
        throw InternalErrors.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
      }
      try {
        LongOpenHashSet changedEpics = new LongOpenHashSet();
        LongOpenHashSet changedStories = new LongOpenHashSet();
        LongOpenHashSet changedSubtasks = new LongOpenHashSet();
        collectFullChangesInScope(changedEpics, changedStories, changedSubtasks, data);

        WritableLongSet jiraEpicChanges = new LongOpenHashSet();
        WritableLongSet jiraUpdatedIssues = new LongOpenHashSet();
        for (SyncEvent.Jira event : data.getJiraEvents()) {
          // Epic updates and link events of the epic link type go to the epic change set; every
          // other Jira event counts as an update that may affect rank.
          if (event.getEvent().getChangeType() == JiraChangeType.GH_EPIC_UPDATED ||
            isEpicLinkChangeEvent(event.getEvent()))
          {
            jiraEpicChanges.addAll(event.getAffectedIssuesSorted());
          } else {
            jiraUpdatedIssues.addAll(event.getAffectedIssuesSorted());
          }
        }

        EpicsOut.Changes epicsOutChanges =
          myEpicsOut.sync(jiraEpicChanges, jiraUpdatedIssues, data.getStructureEvents(), forest, rowIssueCache);
        myChangedSubIssues.addAll(epicsOutChanges.movedIssues);
        myChangedSubIssues.addAll(epicsOutChanges.addedIssues);
        myChangedParentRows.addAll(epicsOutChanges.changedParentRows);
        changedEpics.addAll(epicsOutChanges.changedEpics);
        // With consecutive ranking, parents that lost children also need their order synced, so
        // they join the changed parent rows.
        if (!myIndependentRanking)
          myChangedParentRows.addAll(epicsOutChanges.removedParentRows);

        changedStories.addAll(epicsOutChanges.affectedStoryIssues);

        LongSet jiraChangesAffectedRank = LongCollections.union(jiraUpdatedIssues, epicsOutChanges.addedIssues);
        // With Jira as source of truth, issues updated in Jira and issues newly added by epics-out
        // are both kept in place during rank-out. With the structure as source of truth only the
        // newly added issues are kept in place.
        LongSet forbiddenToMove =
          mySourceOfTruth == SourceOfTruth.JIRA ? jiraChangesAffectedRank : epicsOutChanges.addedIssues;
        LongSet reorderedIssues =
          myRanksOut.sync(forest, rowIssueCache, forbiddenToMove, false,
            myChangedParentRows, myChangedParentIssues, epicsOutChanges.movedIssues, epicsOutChanges.movedRows);

        EpicsIn.Changes epicsInChanges = myEpicsIn.sync(ufs, forest, rowIssueCache, changedStories, changedEpics);

        if (myForceSubtasks) {
          forceSubtasks(ufs, rowIssueCache, LongCollections.union(changedStories, changedEpics), changedSubtasks);
        }

        // The forest is re-read because EpicsIn and forced subtasks may have changed it since the
        // snapshot passed in.
        forest = ufs.getLatest().getForest();
        myChangedParentRows.addAll(epicsInChanges.changedParentRows);
        myChangedSubIssues.addAll(epicsInChanges.changedParentIssues);
        myChangedSubIssues.addAll(reorderedIssues);
        myPossibleEscapees.addAll(epicsInChanges.possibleEscapees);

        // With independent ranking the pull is limited to the parents found by
        // findAllToSyncRankIn; otherwise null is passed, as in resync.
        LongOpenHashSet changedParents = myIndependentRanking ?
          findAllToSyncRankIn(forest, rowIssueCache, jiraUpdatedIssues) : null;
        boolean changed = hasChanges(jiraUpdatedIssues);
        LongSet parentsWithRankChanges = myRanksIn.sync(ufs, changedParents, rowIssueCache, changed);
        myChangedParentRows.addAll(parentsWithRankChanges);

        forest = ufs.getLatest().getForest();

        // Escapees reported by EpicsIn are handed back to epics-out on the newest forest, and its
        // actions are included in the audit entry.
        EpicsOut.Changes enslaveChanges = myEpicsOut.enslave(myPossibleEscapees, forest, rowIssueCache);

        // The final rank-out treats issues updated in Jira, issues added by epics-out and issues
        // moved by epics-out as moved, and forbids nothing.
        WritableLongSet movedIssues = LongCollections.union(jiraChangesAffectedRank, epicsOutChanges.movedIssues);
        myRanksOut.sync(forest, rowIssueCache, LongSet.EMPTY, false,
          myChangedParentRows, myChangedParentIssues, movedIssues, epicsOutChanges.movedRows);

        return success(collectActions(epicsOutChanges, enslaveChanges));
      } finally {
        myEpicAccessor.reset();
      }
    }

    /**
     * Only link events match. The result is false when the integration has no epic link type or
     * that type has no id.
     */
    private boolean isEpicLinkChangeEvent(JiraChangeEvent event) {
      if (!(event instanceof LinkChangeEvent))
        return false;
      LinkChangeEvent linkEvent = (LinkChangeEvent) event;
      IssueLinkType type = myIntegration.getEpicLinkType();
      return type != null && type.getId() != null && type.getId().equals(linkEvent.getLinkTypeId());
    }

    /**
     * In resync changedSubtasks is null and only the given issues are used. In sync, parents of
     * changed subtasks are added only if they are in story or epic scope, because retain keeps
     * just the scope ids. The subtasks of all these issues are then synced on the latest forest.
     */
    private void forceSubtasks(ForestSource ufs, RowIssueCache rowIssueCache, LongSet issues,
      @Nullable LongSet changedSubtasks)
      throws StructureException
    {
      SyncLogger.get().setPrefix("[forceSubtasks]");
      if (changedSubtasks != null) {
        LongSet changedParents = mySubtaskSync.findAllParents(changedSubtasks);
        WritableLongSet affectedInScope = new LongOpenHashSet();
        affectedInScope.addAll(changedParents);
        LongSet fullStandardScope = LongCollections.union(myStoriesInScope, myEpicsInScope);
        affectedInScope.retain(fullStandardScope.toArray());
        issues = LongCollections.union(issues, affectedInScope);
      }
      LongSet subTasks = mySubtaskSync.findAllSubtasks(null, issues);
      if (log.isDebugEnabled())
        SyncLogger.get().debug("stories:", issues, "subtasks:", subTasks);
      mySubtaskSync.doSync(null, ufs, ufs.getLatest().getForest(), rowIssueCache, subTasks, issues);
    }

    @NotNull
    private List<MapObject> collectActions(EpicsOut.Changes epicsOutChanges, EpicsOut.Changes enslaveChanges) {
      List<MapObject> actions = new ArrayList<>();
      actions.addAll(epicsOutChanges.actions);
      actions.addAll(enslaveChanges.actions);
      actions.addAll(myRanksOut.getActions());
      return actions;
    }

    /**
     * True if any change set from this run, or the given Jira rank changes, is non-empty; the
     * incremental rank pull uses it as its changed flag.
     */
    private boolean hasChanges(LongSet jiraRankChanges) {
      return !myChangedParentIssues.isEmpty() || !myChangedParentRows.isEmpty() || !myChangedSubIssues.isEmpty() ||
        !jiraRankChanges.isEmpty();
    }

    @NotNull
    private LongOpenHashSet findAllToSyncRankIn(Forest forest, final RowIssueCache rowIssueCache,
      final LongSet jiraRankChanges)
    {
      final LongOpenHashSet changedParents = new LongOpenHashSet();
      changedParents.addAll(myChangedParentRows);
      if (hasChanges(jiraRankChanges)) {
        forest.scanDownwards(new ForestScanner() {
          @Override
          public void acceptRow(@NotNull ForestScanControl control, long row) {
            long issueId = rowIssueCache.getIssueId(row);
            if (jiraRankChanges.contains(issueId) || myChangedSubIssues.contains(issueId)) {
              changedParents.add(control.getParent());
            }
            if (issueId > 0 && myChangedParentIssues.contains(issueId)) {
              changedParents.add(row);
            }
          }
        });
      }
      return changedParents;
    }

    /**
     * Merges the Jira-changed and structure-changed ids, then looks up each issue's epic. A
     * non-zero epic joins the affected epics, and an issue that is not its own epic becomes a
     * story candidate. For example, a change to issue 10 in epic 5 makes epic 5 affected, puts
     * every issue of epic 5 plus issue 10 up for the story match, and tests issue 10 against the
     * subtask query.
     */
    private void collectFullChangesInScope(WritableLongSet changedEpics, WritableLongSet changedStories,
      WritableLongSet changedSubtasks, IncrementalSyncData data)
      throws StructureException
    {
      Query epicsQuery = createEpicsQuery(myEpicType);
      Query storiesQuery = createStoriesQuery(myEpicType);
      Query subtasksQuery = createSubtasksQuery();

      myStructureChangedSorted = data.getStructureChangedIssuesSorted();
      myJiraChangedIssuesSorted = data.getJiraChangedIssuesSorted();

      LongList changedIssues = LongCollections.unionSortedUnique(myJiraChangedIssuesSorted, myStructureChangedSorted);
      LongOpenHashSet affectedEpics = new LongOpenHashSet();
      LongArray changedStoriesCandidates = new LongArray();

      for (LongIterator it : changedIssues) {
        long issue = it.value();
        long epic = myEpicAccessor.getEpicOf(issue);
        if (epic != 0)
          affectedEpics.add(epic);
        if (epic != issue)
          changedStoriesCandidates.add(issue);
      }
      changedStoriesCandidates.sortUnique();
      LongOpenHashSet fullStories = LongOpenHashSet.createFrom(myEpicAccessor.getGHIssuesWithEpics(affectedEpics));
      fullStories.addAll(changedStoriesCandidates);
      LongArray storiesSorted = fullStories.toArray();
      LongArray epicsSorted = affectedEpics.toArray();
      // Both lists are sorted and deduplicated before matchIssuesSorted is called on them.
      storiesSorted.sortUnique();
      epicsSorted.sortUnique();
      try {
        // this is full stories, changed story candidates could be non-stories
        myHelper.matchIssuesSorted(storiesSorted, storiesQuery, true, changedStories);
        myHelper.matchIssuesSorted(changedStoriesCandidates, subtasksQuery, true, changedSubtasks);
        myHelper.matchIssuesSorted(epicsSorted, epicsQuery, true, changedEpics);
      } catch (SearchException e) {
        throw InternalErrors.SEARCH_ERROR.causedBy(e).withMessage("cannot run Lucene searches");
      }
      // Matches also widen the run's scope sets, which the Sync constructor handed to EpicsOut and
      // EpicsIn.
      myStoriesInScope.addAll(changedStories);
      myEpicsInScope.addAll(changedEpics);
    }

    /**
     * Board mode uses the board's filter unchanged. Project mode limits to the configured projects
     * and, when a rank field is known, orders ascending by it, which gives getAgileIssues its
     * order.
     */
    private Query getBaseGreenHopperQuery() {
      if (myRapidViewQuery != null)
        return myRapidViewQuery;
      List<Project> projects = myProjects;
      JqlClauseBuilder whereBuilder = JqlQueryBuilder.newClauseBuilder().project(JiraFunc.PROJECT_ID.array(projects));
      Query r = whereBuilder.buildQuery();
      CustomField rankField = myRankField;
      if (rankField != null) {
        JqlOrderByBuilder orderBy = JqlQueryBuilder.newBuilder(r).orderBy();
        orderBy.addSortForFieldName(rankField.getId(), SortOrder.ASC, true);
        r = orderBy.buildQuery();
      }
      return r;
    }

    /**
     * Adds Util.addSubtasksCondition with false, the opposite flag from createSubtasksQuery, and
     * excludes the epic issue type, all combined with AND on the base query.
     */
    private Query createStoriesQuery(@NotNull IssueType epicType) {
      JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder(myBaseGreenHopperQuery).where().defaultAnd();
      Util.addSubtasksCondition(clauseBuilder, false, myConstantsManager);
      return clauseBuilder.defaultAnd().issueType().notEq(epicType.getId()).buildQuery();
    }

    private Query createEpicsQuery(@NotNull IssueType epicType) {
      return JqlQueryBuilder.newBuilder(myBaseGreenHopperQuery).where().defaultAnd().issueType(epicType.getId()).
        buildQuery();
    }

    private Query createSubtasksQuery() {
      JqlClauseBuilder clauseBuilder = JqlQueryBuilder.newBuilder(myBaseGreenHopperQuery).where().defaultAnd();
      Util.addSubtasksCondition(clauseBuilder, true, myConstantsManager);
      return clauseBuilder.buildQuery();
    }

    @Override
    public LongListHashIndex getAgilePositionMap() {
      // Built once from getAgileIssues and kept until clearIssueCaches.
      if (myAgilePositionMap == null) {
        LongList ghIssues = getAgileIssues();
        myAgilePositionMap = new LongListHashIndex(ghIssues);
      }
      return myAgilePositionMap;
    }

    @Override
    public LongList getAgileIssues() {
      // Set to empty before searching, so a SearchException is logged and leaves an empty list
      // cached instead of throwing; later calls do not search again until clearIssueCaches is
      // called.
      if (myAgileIssues == null) {
        myAgileIssues = LongList.EMPTY;
        try {
          Query query = myBaseGreenHopperQuery;
          myAgileIssues = myHelper.searchAndSortQuery(query);
        } catch (SearchException e) {
          SyncLogger.get().errorException(e, "cannot sync: search exception");
        }
      }
      return myAgileIssues;
    }

    @Override
    public void clearIssueCaches() {
      myAgileIssues = null;
      myAgilePositionMap = null;
    }
  }

  /**
   * Depends only on structure edit permission for the running user, and a warning is logged when
   * it is missing.
   */
  private boolean isSyncInPermitted(SyncInstance instance) {
    if (!verifyStructureEditPermissions(instance.getStructureId())) {
      SyncLogger.get().warn("Cannot Sync-In under user {} because he or she does not have permissions to edit structure {}", SyncLogger.get().username(), instance.getStructureId());
      return false;
    }
    return true;
  }

  /**
   * Checks only when exactly one project is given; null, as in board mode, and lists of several
   * projects always pass.
   */
  private boolean isSyncOutRankPermitted(@Nullable List<Project> projects) {
    if (projects != null && projects.size() == 1 && !myPermissionManager.hasPermission(ProjectPermissions.RESOLVE_ISSUES, projects.get(0), StructureAuth.getUser())) {
      SyncLogger.get().warn("Cannot Sync-Out rank to Jira Agile: user", SyncLogger.get().username(), "does not have Resolve Issue permission on", projects);
      return false;
    }
    return true;
  }

  /**
   * Same single-project rule as rank, but this one requires Edit Issues permission.
   */
  private boolean isSyncOutEpicsPermitted(@Nullable List<Project> projects) {
    if (projects != null && projects.size() == 1 && !myPermissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, projects.get(0), StructureAuth.getUser())) {
      SyncLogger.get().warn("cannot set Epic: user", SyncLogger.get().username(), "does not have Edit Issue permission on", projects);
      SyncLogger.get().debug("Cannot Sync-Out epics in", projects, "sync epics out is disabled");
      return false;
    }
    return true;
  }

  /**
   * Reads the dark feature on every call. resync and getPossibleResyncEffects both consult it, so
   * they agree about when rank is pushed back out.
   */
  private static boolean isAlwaysHoldRankInvariant() {
    return DarkFeatures.getBoolean("almworks.sync.agile.always.hold.rank.invariant");
  }


  /**
   * load builds a map from the older parameter class name to the descriptor of
   * Structure12GHSyncParams, for migrateParameters to use when deserializing.
   */
  private static class RenameMapSupplier extends StrongLazyReference<Map<String, ObjectStreamClass>> {
    @Override
    protected Map<String, ObjectStreamClass> load() {
      return ImmutableMap.of("com.almworks.jira.structure.ext.sync.gh.GHSyncParams",
        ObjectStreamClass.lookup(Structure12GHSyncParams.class));
    }
  }
}
