/*
 * Keeps a structure's forest and GreenHopper data in step in both directions. Inbound, it moves
 * issues under their epics and reorders siblings by rank; outbound, it writes epic assignments and
 * rank order back from the forest's layout. The outer class turns form input into GHSyncParams,
 * describes configurations and decides which issue events matter. Each resync or incremental sync
 * builds a GHSync, which resolves the rank field and epic accessor once in init and then runs
 * inbound steps before outbound ones. Every forest update clears the cached forest so later steps
 * re-read it, and the cached GreenHopper issue list and its position index stay until an outbound
 * rank change drops them.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.util.LongSetBuilder;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureServices;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestAccessor;
import com.almworks.jira.structure.api.forest.ForestFoldControl;
import com.almworks.jira.structure.api.forest.ForestParentChildrenClosure;
import com.almworks.jira.structure.api.forest.ForestTransaction;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.StructureEditableSynchronizer;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.ext.sync.AbstractBackwardsCompatibleIssueListeningSynchronizer;
import com.almworks.jira.structure.ext.sync.StructureVerifyingSynchronizer;
import com.almworks.jira.structure.ext.sync.SyncUtil;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.gh.EpicServiceWrapper;
import com.almworks.jira.structure.services.gh.GreenHopperIntegration;
import com.almworks.jira.structure.services.gh.RapidView;
import com.almworks.jira.structure.util.JiraFunc;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.LongListHashIndex;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.SyncLogger;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.query.Query;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Available only with GH_6 or later and rank API classes that load; settings live in GHSyncParams,
 * and all per-run work goes to the inner GHSync.
 */
public class GreenhopperSynchronizer extends
    AbstractBackwardsCompatibleIssueListeningSynchronizer<GHSyncParams>
    implements StructureEditableSynchronizer, StructureVerifyingSynchronizer
{
  static final Logger logger = LoggerFactory.getLogger(GreenhopperSynchronizer.class);
  /**
   * Custom field type key that getEpicFields and getEpicFieldMap match exactly when offering
   * label-based epic fields.
   */
  static final String GH_EPIC_TYPE = "com.atlassian.jira.plugin.system.customfieldtypes:labels";

  /**
   * Permission id passed to hasPermission in syncOutRank; that check only runs when exactly one
   * project is configured.
   */
  protected static final int GH_RANK_PERMISSION = 14;

  private final CustomFieldManager myCustomFieldManager;
  private final ConstantsManager myConstantsManager;
  private final LabelService myLabelService;
  private final IssueIndexManager myIndexManager;
  private final StructurePluginHelper myHelper;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;
  private final GreenHopperIntegration myGreenHopperIntegration;

  public GreenhopperSynchronizer(StructureServices structureServices, CustomFieldManager customFieldManager, ConstantsManager constantsManager,
      LabelService labelService, IssueIndexManager indexManager, StructurePluginHelper helper, IssueLinkTypeManager linkTypeManager,
      IssueLinkManager linkManager, GreenHopperIntegration greenHopperIntegration)
  {
    super(structureServices, GHSyncParams.class);
    myCustomFieldManager = customFieldManager;
    myConstantsManager = constantsManager;
    myLabelService = labelService;
    myIndexManager = indexManager;
    myHelper = helper;
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
    myGreenHopperIntegration = greenHopperIntegration;
  }

  @Override
  public boolean isAvailable() {
    // Both conditions are needed: the version check alone does not show that the rank API classes
    // load, so a throwaway accessor is built and verified, and a null accessor makes the
    // synchronizer unavailable.
    return myGreenHopperIntegration.getGreenHopperVersion() >= GreenHopperIntegration.GH_6 && createRankAPIAccessor() != null;
  }

  public int getGreenHopperVersion() {
    return myGreenHopperIntegration.getGreenHopperVersion();
  }

  @Nullable
  private RankAPIAccessor createRankAPIAccessor() {
    try {
      RankAPIAccessor accessor = new RankAPIAccessor();
      accessor.verifyClasses();
      return accessor;
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      // GreenHopper API classes may be missing or incompatible
      logger.debug("cannot load GreenHopper API classes", e);
      return null;
    }
  }

  @Override
  public boolean isAutosyncSupported() {
    return true;
  }

  @Override
  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    // Accepts every non-null direction, so both INBOUND and OUTBOUND are offered.
    return direction != null;
  }

  @Override
  public String getConfigDescription(Object parameters) {
    GHSyncParams p = castParameters(parameters);
    if (p == null)
      return "";

    Long rapidViewId = p.getRapidViewId();
    if (rapidViewId != null)
      return getText("s.ext.sync.gh.pd.rapidview", getRapidViewName(rapidViewId), rapidViewId);

    List<Project> projects = getEligibleProjects();
    List<Long> pids = p.getProjects();
    String name;
    if(pids.isEmpty()) {
      name = "?";
    } else if(pids.size() == 1) {
      Project project = JiraFunc.PROJECT_ID.find(projects, pids.get(0));
      name = project == null ? "?" : project.getName();
    } else {
      name = getText("s.ext.sync.gh.pd.n-projects", pids.size());
    }
    return getText("s.ext.sync.gh.pd.project", name);
  }

  @Override
  public List<String> getConfigDescriptionDetails(Object parameters) {
    ArrayList<String> r = new ArrayList<String>();
    GHSyncParams p = castParameters(parameters);
    if(p == null)
      return r;
    Long rapidViewId = p.getRapidViewId();
    if (rapidViewId != null) {
      if (p.isRapidViewSyncEpics())
        r.add(getText("s.ext.sync.gh.pd.rapidview.epics"));
      if (p.isRapidViewSyncRank()) {
        r.add(getText("s.ext.sync.gh.pd.rapidview.rank"));
        addRerankSiblingsLine(r, p);
      }
      if(p.isForceSubtasks())
        r.add(getText("s.ext.sync.gh.pd.subtasks"));
    } else {
      List<Project> selectedProjects = getSelectedProjects(p.getProjects());
      if(selectedProjects.size() > 1) {
        StringBuilder b = new StringBuilder();
        for (Project project : selectedProjects) {
          if(b.length() > 0)
            b.append(", ");
          b.append(project.getName());
        }
        r.add(getText("s.ext.sync.gh.pd.n-projects-full", b.toString()));
      }

      if(p.isForceSubtasks())
        r.add(getText("s.ext.sync.gh.pd.subtasks"));
      r.add(getText("s.ext.sync.gh.pd.rank",
              getFieldName(p.getRankField(), getRankFields(selectedProjects))));
      if(Util.nn(p.getRankField()).length() > 0) {
        addRerankSiblingsLine(r, p);
      }

      // Epic links take precedence over the epic field in the label, matching how
      // buildProjectParameters stores one or the other.
      String fieldName = p.isUseEpicLinks() ? getText("s.ext.sync.gh.pd.epic-links")
          : getFieldName(p.getEpicField(), getEpicFields(selectedProjects));
      IssueType issueType = JiraFunc.ISSUECONSTANT_ID.find(getEpicTypes(), p.getEpicType());
      String typeName = issueType == null ? getText("s.generic.none") : issueType.getName();
      r.add(getText("s.ext.sync.gh.pd.epic", fieldName, typeName));
    }
    return r;
  }

  private void addRerankSiblingsLine(ArrayList<String> r, GHSyncParams p) {
    r.add(p.isRerankOnlySiblings() ? getText("s.ext.sync.gh.desc.rerankOnlySiblings.true")
        : getText("s.ext.sync.gh.desc.rerankOnlySiblings.false"));
  }

  /**
   * Null and empty ids both mean no field and give the 'none' text; an id that is set but not
   * among the given fields gives '?'.
   */
  private String getFieldName(String fieldId, List<CustomField> fields) {
    fieldId = Util.nn(fieldId);
    String fieldName;
    if(fieldId.length() > 0) {
      CustomField cf =  JiraFunc.CUSTOMFIELD_ID.find(fields, fieldId);
      fieldName = cf == null ? "?" : cf.getName();
    } else
      fieldName = getText("s.generic.none");
    return fieldName;
  }

  private String getRapidViewName(Long rapidViewId) {
    if (rapidViewId == null)
      return "?";
    // A null name from the integration is shown as '?' as well.
    String name = myGreenHopperIntegration.getRapidViewName(myHelper.getUser(), rapidViewId);
    return name == null ? "?" : name;
  }

  public List<RapidView> getRapidViews() {
    // Returns an empty list without querying when the integration reports no rapid view support.
    return canUseRapidViews() ? myGreenHopperIntegration.getRapidViews(myHelper.getUser()) : Collections.<RapidView>emptyList();
  }

  public List<Project> getEligibleProjects() {
    // Eligible means enabled in the plugin configuration and browseable by the current user; every
    // project lookup in this class filters through this list.
    return JiraFunc.browseableBy(myHelper.getUser()).filter(myHelper.getConfiguration().getCurrentlyEnabledProjects());
  }

  public List<Project> getSelectedProjects(Collection<Long> pids) {
    // Null ids give an empty list. Ids are copied into a set, so duplicates collapse, and ids of
    // projects that are not eligible are dropped without a message. The result keeps the order of
    // the eligible list, not the order of the ids.
    if(pids == null)
      return Collections.emptyList();
    La<Project,Boolean> filter = JiraFunc.PROJECT_ID.supply(La.inCollection(
        new HashSet<Long>(pids)));
    return filter.filter(getEligibleProjects());
  }

  public Map<CustomField, List<Project>> getRankFieldMap(Collection<Project> projects) {
    // Without a working rank API no field can be recognised as a rank field, so the map is empty.
    final RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor == null) {
      return Collections.emptyMap();
    }
    return getFieldMap(projects, new La<CustomField, Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        return rankAccessor.isRankCustomField(argument);
      }
    });
  }

  public Map<CustomField, List<Project>> getEpicFieldMap(Collection<Project> projects) {
    return getFieldMap(projects, JiraFunc.CUSTOMFIELD_TYPE.supply(JiraFunc.CUSTOMFIELDTYPE_KEY).supply(La.isEqual(GH_EPIC_TYPE)));
  }

  /**
   * Maps each field that passes the filter to the subset of the given projects that have it,
   * skipping fields that none of them has; the LinkedHashMap keeps the custom field manager's
   * order.
   */
  private Map<CustomField, List<Project>> getFieldMap(Collection<Project> projects, La<CustomField, Boolean> filter) {
    LinkedHashMap<CustomField, List<Project>> r = new LinkedHashMap<CustomField, List<Project>>();
    List<CustomField> customFields = myCustomFieldManager.getCustomFieldObjects();
    customFields = filter.filter(customFields);

    for (CustomField customField : customFields) {
      List<Project> applicable = JiraFunc.hasCustomField(customField).filter(projects);
      if(applicable.isEmpty())
        continue;
      r.put(customField, applicable);
    }
    return r;
  }

  public List<CustomField> getRankFields(List<Project> projects) {
    final RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor == null) {
      return Collections.emptyList();
    }
    return getFields(projects, new La<CustomField,Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        return rankAccessor.isRankCustomField(argument);
      }
    });
  }

  public List<CustomField> getEpicFields(List<Project> projects) {
    return getFields(projects, JiraFunc.CUSTOMFIELD_TYPE.supply(JiraFunc.CUSTOMFIELDTYPE_KEY).supply(La.isEqual(GH_EPIC_TYPE)));
  }

  /**
   * Unlike getFieldMap, a field is kept only when it is in scope for every given project, checked
   * against the issue type ids the constants manager expands. A null or empty project list yields
   * no fields at all, so form validation then rejects any non-empty field id.
   */
  private List<CustomField> getFields(List<Project> projects, final La<CustomField, Boolean> filter) {
    if(projects == null || projects.isEmpty())
      return Collections.emptyList();

    final List<CustomField> all = myCustomFieldManager.getCustomFieldObjects();
    final List<String> ids = myConstantsManager.expandIssueTypeIds(Collections.singleton("-4"));
    return new La<CustomField, Boolean>() {
      @Override
      public Boolean la(CustomField argument) {
        if(argument == null)
          return false;

        if(!filter.accepts(argument))
          return false;

        for (Project project : projects) {
          if(!argument.isInScope(project, ids))
            return false;
        }
        return true;
      }
    }.filter(all);
  }

  public List<IssueType> getEpicTypes() {
    // Copies the regular issue types into a new list; these are the candidates for the epic type
    // in forms and when accessors are created.
    return new ArrayList<IssueType>(myConstantsManager.getRegularIssueTypeObjects());
  }

  public boolean canUseEpicLinks() {
    // Epic links need GH_6_1 or later and an epic service wrapper that has resolved.
    return getGreenHopperVersion() >= GreenHopperIntegration.GH_6_1 && getEpicServiceWrapper().isResolved();
  }

  public boolean canUseRapidViews() {
    return myGreenHopperIntegration.supportsRapidViews();
  }

  @NotNull
  private EpicServiceWrapper getEpicServiceWrapper() {
    return myGreenHopperIntegration.getEpicServiceWrapper();
  }

  private IssueType getGhRealEpicType() {
    // Null below GH_6_1; callers then fall back to the configured epic type or to no separate epic
    // ranking group.
    return getGreenHopperVersion() >= GreenHopperIntegration.GH_6_1
        ? myGreenHopperIntegration.getEpicIssueType() : null;
  }

  @Override
  public Object buildParametersFromForm(@NotNull Map<String, ?> formParameters, @NotNull JiraWebActionSupport action) {
    GHSyncParams params = new GHSyncParams();

    String mode = StructureUtil.getSingleParameter(formParameters, "mode");
    String rapidview = StructureUtil.getSingleParameter(formParameters, "rapidview");
    if("rapidview".equals(mode) && rapidview != null) {
      buildRapidViewParameters(formParameters, action, params, rapidview);
    } else {
      buildProjectParameters(formParameters, action, params);
    }

    params.setForceSubtasks(StructureUtil.getSingleParameterBoolean(formParameters, "subtasks"));
    params.setRerankOnlySiblings(StructureUtil.getSingleParameterBoolean(formParameters, "rerankOnlySiblings"));

    return params;
  }

  private void buildProjectParameters(Map<String, ?> formParameters, JiraWebActionSupport action, GHSyncParams params) {
    // Clears any board id so this configuration cannot be read as board mode.
    params.setRapidViewId(null);
    List<Long> projectIds = Util.decodeList(StructureUtil.getSingleParameter(formParameters, "projectlist"), StructureUtil.STRING_LONG);
    List<Project> projects = getSelectedProjects(projectIds);
    // An empty selection does not stop here: the rank and epic fields below are then validated
    // against no projects, and getFields rejects any non-empty field id.
    if(projects.isEmpty())
      action.addError("project", getText("s.ext.sync.gh.form.error.noproject"));
    else
      params.setProjects(JiraFunc.PROJECT_ID.arrayList(projects));

    String rank = Util.nn(StructureUtil.getSingleParameter(formParameters, "rankfield"));
    // An empty rankfield means no rank sync; a non-empty one must be a rank field in scope for
    // every selected project.
    if(rank.length() > 0) {
      if(JiraFunc.CUSTOMFIELD_ID.find(getRankFields(projects), rank) == null) {
        action.addError("rankfield", getText("s.ext.sync.gh.form.error.badrankfield"));
      } else {
        params.setRankField(rank);
      }
    }

    String epicfield = Util.nn(StructureUtil.getSingleParameter(formParameters, "epicfield"));
    if(epicfield.length() > 0) {
      // The value 'epic_links' selects link-based epics instead of a label field and is accepted
      // only when canUseEpicLinks holds.
      if("epic_links".equals(epicfield)) {
        if(canUseEpicLinks()) {
          params.setUseEpicLinks(true);
        } else {
          action.addError("epicfield", getText("s.ext.sync.gh.form.error.badepicfield"));
        }
      } else if(JiraFunc.CUSTOMFIELD_ID.find(getEpicFields(projects), epicfield) == null) {
        action.addError("epicfield", getText("s.ext.sync.gh.form.error.badepicfield"));
      } else {
        params.setEpicField(epicfield);
      }
      // The epic type is read and checked only when some epic field value was submitted, even if
      // that field was rejected above.
      String epictype = StructureUtil.getSingleParameter(formParameters, "epictype");
      IssueType type = JiraFunc.ISSUECONSTANT_ID.find(getEpicTypes(), epictype);
      if(type == null)
        action.addError("epictype", getText("s.ext.sync.gh.form.error.badepictype"));
      else
        params.setEpicType(epictype);
    }

    // Rejects a configuration that would sync neither rank nor epics.
    if(params.getRankField() == null && params.getEpicField() == null && !params.isUseEpicLinks())
      action.addError("rankfield", getText("s.ext.sync.gh.form.error.nothingtosync"));
  }

  private void buildRapidViewParameters(Map<String, ?> formParameters, JiraWebActionSupport action, GHSyncParams params, String rapidview) {
    // Board mode clears every project-mode setting and always turns on epic links, so a saved
    // configuration never mixes the two modes.
    params.setEpicField(null);
    params.setEpicType(null);
    params.setProjectIds();
    params.setRankField(null);
    params.setUseEpicLinks(true);

    // A missing or unparsable id becomes -1 and is reported; zero and positive ids are accepted.
    long viewId = Util.lv(rapidview, -1L);
    if(viewId >= 0)
      params.setRapidViewId(viewId);
    else
      action.addError("rapidview", getText("s.ext.sync.gh.form.error.badrapidviewfield"));

    // Epics can only be synced when epic links are usable, and rank sync is forced on when they
    // are not, so without epic links a board always syncs rank and never epics.
    boolean syncEpics = StructureUtil.getSingleParameterBoolean(formParameters, "rapidviewepics") && canUseEpicLinks();
    boolean syncRank = StructureUtil.getSingleParameterBoolean(formParameters, "rapidviewrank") || !canUseEpicLinks();
    params.setRapidViewSyncEpics(syncEpics);
    params.setRapidViewSyncRank(syncRank);

    // Only reachable when epic links are usable and both boxes were left unchecked.
    if(!syncEpics && !syncRank)
      action.addError("rapidview", getText("s.ext.sync.gh.form.error.nothingtosync.rapidview"));
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> param) {
    // Defaults for a new form: the first available board is preselected with rank on, and epics on
    // only if epic links work.
    RapidView defaultView = Util.first(getRapidViews().iterator());
    if (defaultView != null) {
      param.put("rapidview", defaultView.getId());
      param.put("rapidviewepics", canUseEpicLinks());
      param.put("rapidviewrank", true);
    }

    param.put("subtasks", true);
    // Prefers the real GreenHopper epic type. Otherwise it picks a regular type whose name
    // contains 'epic' in any case, and when several match the last one wins, because each match
    // overwrites the previous.
    IssueType epicType = getGhRealEpicType();
    if (epicType != null) {
      param.put("epictype", epicType.getId());
    } else {
      for (IssueType issueType : getEpicTypes()) {
        String name = issueType.getName();
        if(name != null && name.toLowerCase(Locale.US).contains("epic")) {
          param.put("epictype", issueType.getId());
        }
      }
    }
    param.put("rerankOnlySiblings", true);
  }
  
  @Override
  public void addFormParameters(Object syncParams, @NotNull Map<String, Object> formParams) {
    GHSyncParams params = castParameters(syncParams);
    if(params == null)
      return;

    Long viewId = params.getRapidViewId();
    if(viewId != null) {
      formParams.put("mode", "rapidview");
      formParams.put("rapidview", viewId);
      formParams.put("rapidviewepics", params.isRapidViewSyncEpics());
      formParams.put("rapidviewrank", params.isRapidViewSyncRank());
    } else {
      formParams.put("mode", "classic");
      formParams.put("projectlist", StringUtils.join(params.getProjects(), ','));
      formParams.put("rankfield", params.getRankField());
      formParams.put("epicfield", params.isUseEpicLinks() ? "epic_links" : params.getEpicField());
      formParams.put("epictype", params.getEpicType());
    }

    formParams.put("subtasks", params.isForceSubtasks());
    formParams.put("rerankOnlySiblings", params.isRerankOnlySiblings());
  }

  @Override
  public void resync(@NotNull SyncInstance instance, @NotNull SyncDirection direction) {
    GHSync sync = new GHSync(instance, null, null, true);
    try {
      if(direction == SyncDirection.INBOUND)
        sync.syncIn();
      else if(direction == SyncDirection.OUTBOUND)
        sync.syncOut();
    } catch(StructureException e) {
      sync.myLog.warn("problem: could not work with forest", e);
    }
  }

  /**
   * Filters issue events: events without a positive issue id, or with parameters that cannot be
   * read, are ignored.
   */
  protected boolean isIssueChangeInteresting(SyncInstance instance, JiraChangeEvent event) {
    GHSyncParams params = castParameters(instance.getParameters());
    if(params == null)
      return false;
    long issueId = IssueChangeEvent.getIssueId(event);
    return issueId > 0 && isIssueChangeInteresting(issueId, params);
  }

  /**
   * In board mode every existing issue counts, since board membership is decided later by the
   * board query; in project mode only issues of a configured project count.
   */
  private boolean isIssueChangeInteresting(long issueId, GHSyncParams params) {
    MutableIssue issue = getIssue(issueId);
    if(issue == null)
      return false;

    if (params.getRapidViewId() != null)
      return true;

    Project project = issue.getProjectObject();
    if(project == null)
      return false;

    Long pid = project.getId();
    //noinspection SimplifiableIfStatement
    if(pid != null && params.getProjects().contains(pid))
      return true;

    return false;
  }

  @Override
  public void sync(@NotNull SyncInstance instance, @NotNull IncrementalSyncData data) {
    GHSync sync = new GHSync(instance, data.getStructureChangedSorted(), data.getJiraChangedSorted(), false);
    try {
      sync.sync();
    } catch(StructureException e) {
      sync.myLog.warn("sync problem: could not work with forest", e);
    }
  }

  @Override
  public void verifyInstance(SyncInstance instance, User owner, ErrorCollection errors) {
    GHSyncParams p = castParameters(instance.getParameters());
    if (p == null) return;
    final RankAPIAccessor rankAccessor = createRankAPIAccessor();
    if (rankAccessor == null) {
      return;
    }
    if (p.getRapidViewId() == null && p.getRankField() != null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(p.getRankField());
      if (customField == null) {
        errors.addErrorMessage(Util.getText(Locale.ENGLISH,
            "s.ext.sync.gh.param.error.no-rank-field", p.getRankField()));

      } else if (!rankAccessor.isRankCustomField(customField)) {
        errors.addErrorMessage(Util.getText(Locale.ENGLISH, "s.ext.sync.gh.param.error.bad-rank-field", p.getRankField()));
      }
    }
  }

  /**
   * Derives the board's rank field from its filter query: a field is found only when the ORDER BY
   * has exactly one sort and the rank API accepts that sort's field; otherwise the result is null.
   */
  private CustomField getRankFieldFromRapidView(long rapidViewId, RankAPIAccessor rankAccessor) {
    Query query = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), rapidViewId);
    List<SearchSort> sorts = query.getOrderByClause().getSearchSorts();
    if (sorts.size() == 1) {
      SearchSort sort = sorts.iterator().next();
      return findRankCustomField(sort.getField(), rankAccessor);
    }
    return null;
  }

  /**
   * Handles both JQL forms of a field reference: a custom field id in the cf[id] form is looked up
   * directly, while a plain name may match several fields and the first one the rank API accepts
   * wins.
   */
  private CustomField findRankCustomField(String fieldName, RankAPIAccessor rankAccessor) {
    JqlCustomFieldId id = JqlCustomFieldId.parseJqlCustomFieldId(fieldName);
    if (id != null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(id.getId());
      return rankAccessor.isRankCustomField(customField) ? customField : null;
    } else {
      Collection<CustomField> customFields = myCustomFieldManager.getCustomFieldObjectsByName(fieldName);
      for (CustomField customField : customFields) {
        if (rankAccessor.isRankCustomField(customField)) {
          return customField;
        }
      }
    }
    return null;
  }

  /**
   * Performs one synchronization run for a sync instance, caching the forest and GreenHopper data.
   */
  private class GHSync {
    private final SyncInstance myInstance;
    /**
     * True for a full resync, which inspects all forest and GreenHopper issues instead of only the
     * changed ones.
     */
    private final boolean myResync;
    /**
     * Issue ids changed in the structure; must stay sorted because binarySearch is used on it in
     * getFirstElementOfIntersection.
     */
    private final LongList myStructureChangedSorted;
    /**
     * Issue ids changed in Jira; these are read by index only and need no order.
     */
    private final LongList myJiraChanged;
    private final SyncLogger myLog;

    /**
     * Set by init; any of these may stay null when a needed part is unavailable, which isValid and
     * the individual steps check.
     */
    private GHSyncParams myParams;
    private List<Project> myProjects;
    private Long myRapidViewId;
    private Query myRapidViewQuery;
    private List<Long> myProjectIds;
    @Nullable
    private CustomField myRankField;
    private RankAPIAccessor myRankAccessor;
    @Nullable
    private AbstractEpicAccessor myEpicAccessor;

    /**
     * Cached forest; set to null after every forest update so the next getForest reloads it.
     */
    private Forest mySourceForest;
    /**
     * Cached issue list in base-query order and its position index; both are dropped after
     * outbound rank changes.
     */
    private LongList myGHIssues;
    private LongListHashIndex myGHPositionMap;

    /**
     * myForceSubtasks is the configured option, and mySubtasksForced makes forceSubtasks run at
     * most once per run unless it is reset.
     */
    private boolean myForceSubtasks;
    private boolean mySubtasksForced;
    /**
     * Parents whose subtasks forceSubtasks merged; sync() re-ranks their children inbound.
     */
    private LongList myMergedSubtasksParents;
    /**
     * Descendants of issues moved by syncInEpics; syncOutEpics adds them to the issues it checks.
     */
    private LongArray myMovedEpicChildren;
    /**
     * Real epic type, set only when rank sync is set up; issues of this type are ranked as their
     * own group in syncOutRank.
     */
    @Nullable private IssueType myGH61RealEpicType;

    /**
     * Null change lists become empty lists. init runs right away, so a GHSync that fails to
     * initialise is only detected later through isValid.
     */
    public GHSync(SyncInstance instance, LongList structureChangedSorted, LongList jiraChanged, boolean resync)
    {
      myInstance = instance;
      myResync = resync;
      myStructureChangedSorted = structureChangedSorted == null ? LongList.EMPTY : structureChangedSorted;
      assert myStructureChangedSorted.isSorted() : myStructureChangedSorted;
      myJiraChanged = jiraChanged == null ? LongList.EMPTY : jiraChanged;
      myLog = new SyncLogger(logger, instance, myStructureManager, !myResync);
      init();
      myLog.debug("starting");
    }

    @Override
    public String toString() {
      return "GHSync (" + myInstance + ")";
    }

    /**
     * Resolves everything a run needs from the parameters. Board mode needs the board's filter
     * query; epics then use the link service when allowed, and rank uses the field behind the
     * board's ordering. Project mode needs at least one accessible project; the rank field must be
     * a rank field in scope for all of them, and epics use the label field if one is set,
     * otherwise links if chosen. Each failure is logged and leaves the related member null.
     */
    private void init() {
      myParams = castParameters(myInstance.getParameters());
      if(myParams == null)
        return;

      myForceSubtasks = myParams.isForceSubtasks();
      if (myParams.getRapidViewId() != null) {
        myRapidViewId = myParams.getRapidViewId();
        myRapidViewQuery = myGreenHopperIntegration.getRapidViewFilterQuery(myHelper.getUser(), myRapidViewId);
        if (myRapidViewQuery == null) {
          myLog.warn("cannot run: rapid view", myRapidViewId, "is not accessible");
          return;
        }
        IssueType epicType = getGhRealEpicType();
        // The real epic type is required here as well, because board mode has no configured epic
        // type of its own.
        if (canUseEpicLinks() && epicType != null && myParams.isRapidViewSyncEpics()) {
          myEpicAccessor = createServiceEpicAccessor(epicType.getId());
        }
        if (myParams.isRapidViewSyncRank()) {
          myRankAccessor = createRankAPIAccessor();
          if (myRankAccessor != null) {
            myGH61RealEpicType = epicType;
            // Rank accessor and field are set separately here, so a board run may have an accessor
            // but no rank field, and the rank steps check myRankField on their own.
            myRankField = getRankFieldFromRapidView(myRapidViewId, myRankAccessor);
            if (myRankField == null) {
              myLog.warn("cannot sync rank: cannot access rank field for board", myRapidViewId);
            }
          } else {
            myLog.warn("cannot sync rank: failed to create Rank API accessor");
          }
        }
      } else {
        myProjectIds = myParams.getProjects();
        List<Project> projects = getSelectedProjects(myProjectIds);
        if (projects.isEmpty()) {
          myLog.warn("cannot run: projects", myProjectIds, "are not accessible");
          return;
        }
        myProjects = projects;

        String rankFieldName = myParams.getRankField();
        if (rankFieldName != null) {
          myRankField = JiraFunc.CUSTOMFIELD_ID.find(getRankFields(projects), rankFieldName);
          if (myRankField != null) {
            myRankAccessor = createRankAPIAccessor();
            myGH61RealEpicType = getGhRealEpicType();
          }
          else
            myLog.warn("sync problem: rank field", rankFieldName, "is not accessible");
        }

        String epicField = myParams.getEpicField();
        String epicType = myParams.getEpicType();
        boolean epicLinks = myParams.isUseEpicLinks();
        // A label field takes precedence over epic links if both are set; nothing is created
        // without an epic type.
        if (epicField != null && epicType != null) {
          myEpicAccessor = createLabelEpicAccessor(epicField, epicType);
        }
        else if (epicLinks && epicType != null)
          myEpicAccessor = createServiceEpicAccessor(epicType);
      }
    }

    /**
     * Re-checks the stored ids against what is currently in scope for the selected projects, so a
     * field or type removed since configuration disables epic sync with a warning.
     */
    private AbstractEpicAccessor createLabelEpicAccessor(String epicFieldId, String epicTypeId) {
      CustomField epicField = JiraFunc.CUSTOMFIELD_ID.find(getEpicFields(myProjects), epicFieldId);
      if(epicField == null) {
        myLog.warn("sync problem: epic field", epicFieldId, "is not accessible");
        return null;
      }
      IssueType epicType = JiraFunc.ISSUECONSTANT_ID.find(getEpicTypes(), epicTypeId);
      if(epicType == null) {
        myLog.warn("sync problem: epic type", epicTypeId, "is not accessible");
        return null;
      }
      return new LabelEpicAccessor(myHelper, myEventBridge, myIndexManager, myLabelService, myLog, epicType,
          epicField, getBaseGreenHopperQuery());
    }

    /**
     * Each precondition failure returns null with its own warning: a version below GH_6_1, no epic
     * link type, a type that is not a regular issue type, or an unresolved service wrapper.
     */
    private AbstractEpicAccessor createServiceEpicAccessor(String epicTypeId) {
      if(myGreenHopperIntegration.getGreenHopperVersion() < GreenHopperIntegration.GH_6_1) {
        myLog.warn("sync problem: unsupported GreenHopper version: " + myGreenHopperIntegration.getGreenHopperVersion());
        return null;
      }
      IssueLinkType linkType = myGreenHopperIntegration.getEpicLinkType();
      if(linkType == null) {
        myLog.warn("sync problem: cannot find epic link type");
        return null;
      }
      IssueType epicType = JiraFunc.ISSUECONSTANT_ID.find(getEpicTypes(), epicTypeId);
      if(epicType == null) {
        myLog.warn("sync problem: epic type", epicTypeId, "is not accessible");
        return null;
      }
      EpicServiceWrapper wrapper = getEpicServiceWrapper();
      if(!wrapper.isResolved()) {
        myLog.warn("sync problem: cannot create EpicService wrapper");
        return null;
      }
      return new ServiceEpicAccessor(myHelper,
          myEventBridge,
          myIndexManager, myLog, epicType, getBaseGreenHopperQuery(), myLinkManager, linkType, wrapper);
    }

    /**
     * Requires parameters, either projects or a board, the board's query in board mode, and at
     * least one of the rank accessor or the epic accessor.
     */
    public boolean isValid() {
      if(myParams == null || (myProjects == null && myRapidViewId == null))
        return false;
      if(myRapidViewId != null && myRapidViewQuery == null)
        return false;
      // have anything to sync at all?
      if(myRankAccessor == null && myEpicAccessor == null)
        return false;
      return true;
    }

    /**
     * For an incremental run with no Jira changes, only structure edits happened, so inbound work
     * is limited: subtasks are normalised, the merged parents are re-ranked, and issues of epics
     * touched in the structure are pulled under them. Any Jira change, or a resync, runs the full
     * syncIn instead. The outbound pass then runs whenever anything changed.
     */
    public void sync() throws StructureException {
      if(!isValid()) {
        myLog.info("is not valid");
        return;
      }

      boolean jiraChanged = !myJiraChanged.isEmpty();
      boolean structureChanged = !myStructureChangedSorted.isEmpty();

      if(!myResync && !jiraChanged) {
        forceSubtasks(null);
        if(myMergedSubtasksParents != null)
          syncInParents(myMergedSubtasksParents);
        if (structureChanged && myEpicAccessor != null) {
          syncInPresentEpics();
        }
      } else
        syncIn();

      if(myResync || jiraChanged || structureChanged)
        syncOut();

      myLog.debug("sync() done");
    }

    /**
     * Re-ranks only the children of the given parents, and only with a valid state, edit
     * permission and a rank field.
     */
    private void syncInParents(LongList parents) throws StructureException {
      if(parents == null || parents.isEmpty() || !isValid())
        return;
      if(!verifyStructureEditPermissions(myInstance.getStructureId(), myLog))
        return;
      if(myRankField != null)
        syncInRank(parents);
    }

    /**
     * Takes the epics among structure-changed issues that are in the forest, moves their
     * GreenHopper issues under them, optionally forces subtasks for those issues, and re-ranks the
     * children of those epics. mySubtasksForced is reset first because sync() already ran
     * forceSubtasks with a different check set.
     */
    private void syncInPresentEpics() throws StructureException {
      assert myEpicAccessor != null;
      if (!verifyStructureEditPermissions(myInstance.getStructureId(), myLog)) {
        return;
      }

      final LongList epics = myEpicAccessor.getEpicsAmong(myStructureChangedSorted);
      if (epics.isEmpty()) {
        return;
      }
      // Built once and passed to syncInEpics so it need not be rebuilt there.
      LongListHashIndex index = new LongListHashIndex(getForest().getIssues());

      LongArray presentEpics = new LongArray();

      for (LongIterator epicIt : epics) {

        long epic = epicIt.value();
        if (index.indexOf(epic) >= 0) {
          presentEpics.add(epic);
        }
      }
      if (presentEpics.isEmpty()) {
        return;
      }

      final LongList issues = myEpicAccessor.getGHIssuesWithEpics(presentEpics);
      if(!issues.isEmpty()) {
        syncInEpics(issues, index);
        if(myForceSubtasks) {
          mySubtasksForced = false;
          forceSubtasks(issues);
        }
        if(myRankField != null) {
          syncInRank(presentEpics);
        }
      }
    }

    // check can be null - in that case check all
    private void forceSubtasks(@Nullable LongList check) throws StructureException {
      // Normalises subtasks under their parents in the forest. In an incremental run with no check
      // list, candidates come from both change lists; in a resync the check list stays as passed,
      // with null meaning the whole forest. When merges happen, they are applied, the cached
      // forest is dropped and the merged parents are recorded. The flag is set even without
      // permission, so the step is not retried in the same run.
      if(!myForceSubtasks || mySubtasksForced)
        return;

      if(verifyStructureEditPermissions(myInstance.getStructureId(), myLog)) {
        myLog.debug("forceSubtasks()");

        if(!myResync) {
          if(check == null)
            check = SyncUtil.getIssuesToCheckForSubtasks(
                myStructureChangedSorted, myJiraChanged, myHelper);
          myLog.debug("forceSubtasks() checking only:", check);
        }

        Map<Long, Forest> merges = SyncUtil.getNormalizingSubtasksMerges(
          getForest(), check, true, null, false, myHelper);
        if(!(merges.isEmpty())) {
          // Cleared before the merges are applied so the next getForest reflects them.
          mySourceForest = null;
          SyncUtil.applyMerges(myInstance.getStructureId(), merges, myStructureManager, myHelper.getUser(), myLog);
          myMergedSubtasksParents = LongCollections.asLongList(new ArrayList<Long>(merges.keySet()));
        }
        myLog.debug("forceSubtasks() done");
      } else {
        myLog.debug("forceSubtasks() failed - no permissions");
      }
      mySubtasksForced = true;
    }

    /**
     * Rank is written before epics, and epic notifications go out after syncOutEpics returns.
     */
    public void syncOut() {
      if (!isValid()) {
        return;
      }

      if (myRankField != null) {
        syncOutRank();
      }
      if (myEpicAccessor != null) {
        syncOutEpics();
        myEpicAccessor.sendNotifications();
      }
    }

    /**
     * Order matters: epic moves change parents first, then subtasks are normalised, and only then
     * are siblings re-ranked, so ranking sees the final parent-child layout. A resync checks all
     * GreenHopper issues that have epics; otherwise only the Jira-changed ones are checked.
     */
    public void syncIn() throws StructureException {
      if(!isValid())
        return;
      if(!verifyStructureEditPermissions(myInstance.getStructureId(), myLog))
        return;
      if(myEpicAccessor != null) {
        // the list does not exclude parent issues while they can be present both in GH list and in jiraChanged list
        // parents will be reattached later with check by Epic value (see isRepositionByEpicAllowed)
        syncInEpics(myResync ? myEpicAccessor.getGHIssuesWithEpics(null) : myJiraChanged, null);
      }
      forceSubtasks(null);
      if(myRankField != null)
        syncInRank(null);
    }

    /**
     * Computes at most one move per checked issue. If its epic is in the forest, the issue goes
     * under that epic unless the epic is already an ancestor. If it has no epic, or its epic is
     * outside the forest, and it sits in the forest under GreenHopper epics and matches the query
     * without subtasks, it moves to the parent of the topmost such epic. An issue whose
     * getSingleEpicOf returns its own id is skipped. Moves run in one forest transaction, and then
     * the descendants of moved issues are recorded for syncOutEpics.
     */
    private void syncInEpics(LongList checkIssues, LongListHashIndex index) throws StructureException {
      if(myEpicAccessor == null)
        return;

      myLog.debug("syncInEpics()");
      if(checkIssues.isEmpty()) {
        myLog.debug("syncInEpics() done: no issues to check");
        return;
      }
      myLog.debug("syncInEpics() check: ", checkIssues);

      Forest forest = getForest();
      if(index == null)
        index = new LongListHashIndex(forest.getIssues());

      LongArray checkIssuesInGH = new LongArray();
      // If the search fails, the list stays empty, so no issue qualifies for the detach branch
      // below, while epic-based moves still happen.
      try {
        myHelper.matchIssues(checkIssues, myHelper.getUser(), getBaseGhQueryWithoutSubTasks(),
            true, false, checkIssuesInGH);
        checkIssuesInGH.sortUnique();
      } catch (SearchException e) {
        myLog.errorException(e, "cannot sync: search exception");
      }

      Map<Long,Long> moves = new HashMap<Long,Long>();
      for (int i = 0, size = checkIssues.size(); i < size; i++) {
        long id = checkIssues.get(i);
        long parent = myEpicAccessor.getSingleEpicOf(id);
        if(parent != id) {
          if (parent != 0 && index.indexOf(parent) >= 0) {
            // an epic from the virtual Forest overrides the whole GH tree
            if (isRepositionByEpicAllowed(id, parent, forest, index))
              moves.put(id, parent);
          } else {
            // the issue has no epic set at all or the epic is outside the Forest
            // the issue might still be in the Forest under another epic from the GH tree,
            // if this is the case reattach the issue to the parent of the nearest epic
            int parentIndex = forest.getParentIndex(index.indexOf(id));
            if(parentIndex >= 0 && checkIssuesInGH.binarySearch(id) >= 0) {
              long topmostEpic = 0;
              long forestEpic = myEpicAccessor.getForestEpicOfIndex(parentIndex, forest);
              // Repeats getForestEpicOfIndex from the parent of each epic found until it returns
              // 0, so topmostEpic is the last epic reached on the way up; the issue then goes
              // under that epic's parent.
              while(forestEpic != 0) {
                topmostEpic = forestEpic;
                forestEpic = myEpicAccessor.getForestEpicOfIndex(forest.getParentIndex(index.indexOf(forestEpic)), forest);
              }
              if(topmostEpic != 0) {
                long newParent = forest.getParent(topmostEpic);
                moves.put(id, newParent);
              }
            }
          }
        }
      }

      // Reset before the early return so syncOutEpics never sees moves from an earlier call.
      myMovedEpicChildren = null;
      if(moves.isEmpty()) {
        myLog.debug("syncInEpics() done: no moves required");
        return;
      }

      final Map<Long, Long> myMoves = moves;
      myStructureManager.updateForest(myHelper.getUser(), false, new ForestTransaction<Void>() {
        @Override
        public Void transaction(@NotNull ForestAccessor accessor) {
          // Each issue is added under its epic with after set to 0; a failure is logged by error
          // kind and does not stop the remaining moves.
          for (Map.Entry<Long, Long> e : myMoves.entrySet()) {
            try {
              if(logger.isDebugEnabled())
                myLog.debug("!apply! => GH epic move",
                  myLog.issue(e.getKey()), "under", myLog.issue(e.getValue()));
              accessor.addIssue(myInstance.getStructureId(), e.getKey(), e.getValue(), 0L);
            } catch(StructureException ex) {
              switch(ex.getError()) {
              case INVALID_MOVE:
                String issue = myLog.issue(e.getKey());
                String epic = myLog.issue(e.getValue());
                myLog.warn("cannot move issue", issue, "under its epic", epic,
                  ":", issue, "is a parent or a grand-parent of", epic, "in the structure.\n" +
                  "You should edit the structure manually if you need to have this issue under its epic.\n" +
                  "Or, if your structure does not consistently reflect epic-issue relation, " +
                  "consider disabling this synchronizer and creating another one without synchronization by Epic field."
                );
                break;
              case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
                myLog.warn("cannot run because the structure does not exist or is not accessible");
                break;
              case FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS:
                myLog.warn("cannot add issue", myLog.issue(ex.getIssue()), ":", ex.getProblemDetails());
                break;
              default:
                myLog.warnExceptionIfDebug(ex, "cannot move issue", myLog.issue(e.getKey()), "under",
                  myLog.issue(e.getValue()), "by epic value");
              }
            }
          }
          return null;
        }
      });
      // The forest changed, so the cache is dropped and a new index built; only moved issues still
      // found in it contribute, and the i++ skips the moved issue itself so only its descendants
      // are recorded.
      mySourceForest = null;
      forest = getForest();

      index = new LongListHashIndex(forest.getIssues());
      LongSetBuilder moved = new LongSetBuilder();
      for(Long p : moves.keySet()) {
        int i = index.indexOf(p);
        if(i >= 0) {
          int end = forest.getSubtreeEnd(i++);
          for(; i < end; i++)
            moved.add(forest.getIssue(i));
        }
      }
      myMovedEpicChildren = moved.toLongArray();
      myLog.debug("syncInEpics() done");
    }

    /**
     * Writes each checked issue's epic from its forest position, taking the epic
     * getForestEpicOfIndex reports for its index as correct, with 0 meaning none. Issues are first
     * filtered through the base query without subtasks. Changes are committed every 1000 and once
     * at the end, and all undo commands are recorded under one description.
     */
    private void syncOutEpics() {
      assert myEpicAccessor != null;
      final int BATCH_SIZE = 1000;

      myLog.debug("syncOutEpics()");
      // Only project mode checks epic change permission up front, because myProjects is null in
      // board mode.
      if(myProjects != null && !myEpicAccessor.canChangeEpicsIn(myProjects)) {
        myLog.debug("syncOutEpics() done: cannot change epics in", myProjects);
        return;
      }

      Forest forest = getForest();
      if(forest == null)
        return;

      LongListHashIndex index = new LongListHashIndex(forest.getIssues());
      LongList check;
      // A resync checks the whole forest. Incremental runs check structure changes, descendants of
      // issues moved by syncInEpics, and Jira-changed issues whose getSingleEpicOf returns their
      // own id, each expanded to its forest subtree.
      if(myResync) {
        check = forest.getIssues();
        myLog.debug("syncOutEpics() check:", check.size(), "in the forest");
      } else {
        LongArray jiraChanged = new LongArray();
        for (int i = 0, size = myJiraChanged.size(); i < size; i++) {
          long issue = myJiraChanged.get(i);
          long epic = myEpicAccessor.getSingleEpicOf(issue);
          if(epic == issue)
            jiraChanged.add(issue);
        }
        LongList changed = Util.union(myStructureChangedSorted, myMovedEpicChildren, jiraChanged);

        check = getIssuesWithSubtrees(changed, forest, index);
        myLog.debug("syncOutEpics() check:", check);
      }

      List<String> undoCommands = new ArrayList<String>();
      int changeCount = 0;
      LongArray checkFiltered = new LongArray();
      try {
        myHelper.matchIssues(check, myHelper.getUser(), getBaseGhQueryWithoutSubTasks(), true, false, checkFiltered);
      } catch (SearchException e) {
        myLog.errorException(e, "cannot sync: search exception");
      }
      for (int i = 0, size = checkFiltered.size(); i < size; i++) {
        long issue = checkFiltered.get(i);
        AbstractEpicAccessor.EpicList epics = myEpicAccessor.getAllEpicsOf(issue);
        LongList epicIds = epics.getEpicIds();
        int idx = index.indexOf(issue);
        boolean allEpicsOutside = true;
        for(LongIterator epicIdIt : epicIds) {
          if (index.indexOf(epicIdIt.value()) >= 0) {
            allEpicsOutside = false;
            break;
          }
        }
        if(!epicIds.isEmpty() && allEpicsOutside && idx < 0)
          // The issue has epics assigned outside the forest and is outside the forest itself -
          // skip the issue to avoid clearing its epic field value.
          continue;

        long correctEpic = myEpicAccessor.getForestEpicOfIndex(idx, forest);

        // With no correct epic, the epic is cleared only if at least one current epic lies in the
        // forest, so epics entirely outside it stay untouched. Otherwise a change is needed unless
        // the issue has exactly that one epic, e.g. epics [E1, E2] with correct epic E1 are
        // changed to E1 alone.
        boolean changed;
        if(correctEpic == 0) {
          changed = !epicIds.isEmpty() && !allEpicsOutside;
        } else {
          changed = epicIds.size() != 1 || epicIds.get(0) != correctEpic;
        }
        if (changed) {
          myEpicAccessor.changeEpic(issue, correctEpic, epics, undoCommands);
          changeCount++;
          // Intermediate commit after every BATCH_SIZE changes, e.g. the 1000th and 2000th; the
          // final commit below flushes the rest.
          if (changeCount % BATCH_SIZE == 0)
            myEpicAccessor.commitChanges(undoCommands);
        }
      }

      // Resync only: issues outside the forest whose single epic is in the forest get their epic
      // cleared, because the forest no longer places them under it.
      if(myResync) {
        LongList list = myEpicAccessor.getGHIssuesWithEpics(null);
        for (int i = 0, size = list.size(); i < size; i++) {
          long issue = list.get(i);
          if(index.indexOf(issue) < 0) {
            AbstractEpicAccessor.EpicList epics = myEpicAccessor.getAllEpicsOf(issue);
            LongList epicIds = epics.getEpicIds();
            if(epicIds.size() == 1 && index.indexOf(epicIds.get(0)) >= 0) {
              myEpicAccessor.changeEpic(issue, 0, epics, undoCommands);
              changeCount++;
              if (changeCount % BATCH_SIZE == 0)
                myEpicAccessor.commitChanges(undoCommands);
            }
          }
        }
      }
      myEpicAccessor.commitChanges(undoCommands);
      myLog.debug("syncOutEpics() done");

      // All epic undo commands of the run go under one description naming the instance, structure,
      // projects or board, and user.
      myUndoRecorder.recordUndo(Collections.singletonList(getSyncUndoDescription("Epic")), undoCommands);
    }

    /**
     * Expands each forest issue into itself plus its subtree slice of the forest's issue list, and
     * keeps issues that are not in the forest on their own. Duplicates appear when a changed issue
     * lies inside another changed issue's subtree.
     */
    private LongList getIssuesWithSubtrees(LongList structureChanged, Forest forest, LongListHashIndex index) {
      LongArray r = new LongArray();
      for (int i = 0, size = structureChanged.size(); i < size; i++) {
        long issue = structureChanged.get(i);
        int idx = index.indexOf(issue);
        if(idx >= 0) {
          int k = forest.getSubtreeEnd(idx);
          r.addAll(forest.getIssues().subList(idx, k));
        }
        else
          r.add(issue);
      }
      return r;
    }

    /**
     * Board mode returns the board's filter query unchanged. Project mode builds a project clause
     * and, when a rank field is known, orders ascending by it, so searches return issues in rank
     * order.
     */
    private Query getBaseGreenHopperQuery() {
      if(myRapidViewQuery != null)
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
     * Returns a JQL for finding objects which should synchronized to structure
     * but excluding subtasks
     */
    private Query getBaseGhQueryWithoutSubTasks() {
      // Adds a NOT subtask clause to the base query; epic sync uses it in both directions to
      // decide which issues it may touch.
      return JqlQueryBuilder.newBuilder(getBaseGreenHopperQuery())
        .where().and().not().issueTypeIsSubtask()
        .buildQuery();
    }

    /**
     * Allows the move when the issue is not in the forest, is a root, or its epic is not among its
     * ancestors. If the epic already is an ancestor, e.g. epic > story > issue, the issue stays
     * put so the intermediate parents are kept.
     */
    private boolean isRepositionByEpicAllowed(long id, long parent, Forest forest, LongListHashIndex index) {
      int idx = index.indexOf(id);
      if(idx < 0)
        return true;
      int parentIndex = forest.getParentIndex(idx);
      if(parentIndex < 0)
        return true;
      int p = parentIndex;
      while(p >= 0) {
        if(forest.getIssue(p) == parent)
          return false;
        p = forest.getParentIndex(p);
      }
      return true;
    }

    /**
     * Returns 0 when the issue or its project cannot be loaded.
     */
    private long getProjectId(long issueId) {
      MutableIssue issue = myHelper.getIssueManager().getIssueObject(issueId);
      if(issue != null) {
        Project project = issue.getProjectObject();
        if(project != null)
          return Util.nnl(project.getId());
      }
      return 0;
    }

// ISSUE RANK

    private LongList getSameIssuesSubsequenceFromGH(LongList subissues, LongList ghList, LongListHashIndex ghPositionMap) {
      IntArray issuesIndicesToReorder = new IntArray();
      // search for all issueIds which are available in Structure to use their positions in Jira
      for (LongIterator subissueIt : subissues) {
        long subissue = subissueIt.value();
        int pos = ghPositionMap.indexOf(subissue);
        if (pos == -1) {
          continue; // missing issues
        }
        issuesIndicesToReorder.add(pos);
      }
      // order important: sorts present issuesIds in order of their appearances in Greenhopper
      issuesIndicesToReorder.sort();
      assert issuesIndicesToReorder.isUniqueSorted();

      LongArray filtered = new LongArray(issuesIndicesToReorder.size());
      for (IntIterator indexIt : issuesIndicesToReorder) {
        int i = indexIt.value();
        filtered.add(ghList.get(i));
      }
      return filtered;
    }

    /**
     * Writes forest order back to rank. With rerankOnlySiblings, each group of children and the
     * roots are handled separately, using only issues in the GreenHopper list. Otherwise three
     * groups are reordered against whole-forest positions: real epics, standard issues other than
     * that type, and subtasks per parent. Any change drops the cached GreenHopper list and index
     * and records undo.
     */
    private void syncOutRank() {
      myLog.debug("syncOutRank()");
      // Permission is checked only for a single configured project; with several projects, or a
      // board, no check is made up front.
      if(myProjects != null && myProjects.size() == 1 &&
        !myHelper.hasPermission(GH_RANK_PERMISSION, myProjects.get(0), myHelper.getUser()))
      {
        myLog.warn("cannot sync rank to GreenHopper: user", myLog.username(),
          "does not have Resolve Issue permission on", myProjects);
        return;
      }
      Forest forest = getForest();
      if(forest == null)
        return;

      final List<String> undoCommands = new ArrayList<String>();

      boolean changed;
      LongListHashIndex positionMap = new LongListHashIndex(forest.getIssues());

      if (myParams.isRerankOnlySiblings()) {
        LongList ghList = getGHIssues();
        final LongListHashIndex ghPositionMap = new LongListHashIndex(ghList);

        // One-element array so the anonymous closure can accumulate the changed flag.
        final boolean[] changedArr = new boolean[1];
        final LongArray roots = new LongArray();

        getForest().foldUpwards(new ForestParentChildrenClosure<Void, Void>() {
          @Override
          @Nullable
          public Void combine(@NotNull ForestFoldControl fold, Void value, @Nullable Void carry) {
            return null;
          }

          @Override
          @Nullable
          public Void visitIssue(@NotNull ForestFoldControl fold, long issue, @NotNull LongList subissues, @Nullable Void carry) {
            // Roots are collected during the fold and reordered after it as their own sibling
            // group.
            if (fold.getDepth() == 0) roots.add(issue);
            if (!subissues.isEmpty())
              changedArr[0] |= applyOrderFromMapToGH(subissues, positionMap, ghList, ghPositionMap, undoCommands);
            return null;
          }
        });
        changedArr[0] |= applyOrderFromMapToGH(roots, positionMap, ghList, ghPositionMap, undoCommands);

        changed = changedArr[0];

      } else {
        // positionMap holds forest indexes, so each group is ordered by where its issues appear in
        // the forest's depth-first order.
        LongList gh61epics = getGH61Epics();
        changed = reorder(gh61epics, positionMap, undoCommands);

        LongList standardIssues = getGHIssuesStandard();
        changed |= reorder(standardIssues, positionMap, undoCommands);

        LongList subtasks = getGHIssuesSubtasksGroupedByParent();
        int from = 0;
        long parent = -1;
        // Runs one step past the end with a null issue and parent -1, so the last group is
        // flushed. Each time the parent id changes, the run from 'from' to i is reordered if its
        // parent is positive. E.g. parents [P, P, Q] reorder [0,2) for P at i=2 and [2,3) for Q at
        // i=3, the latter being too short to change.
        for (int i = 0, size = subtasks.size(); i <= size; i++) {
          MutableIssue issue = i < size ? getIssue(subtasks.get(i)) : null;
          long p = issue == null ? -1 : Util.nn(issue.getParentId(), -1L);
          if(p != parent) {
            if(parent > 0) {
              if(reorder(subtasks.subList(from, i), positionMap, undoCommands))
                changed = true;
            }
            parent = p;
            from = i;
          }
        }
        // After the final step 'from' equals the size and parent is back to -1.
        assert from == subtasks.size() : from + " " + subtasks.size();
        assert parent == -1 : parent;
      }

      if (changed) {
        myGHIssues = null;
        myGHPositionMap = null;
        myUndoRecorder.recordUndo(Collections.singletonList(getSyncUndoDescription("Rank")), undoCommands);
      }

      myLog.debug("syncOutRank() done");
    }

    private boolean applyOrderFromMapToGH(
        LongList issues, LongListHashIndex positionMap, LongList ghList, LongListHashIndex ghPositionMap,
        List<String> undoCommands)
    {
      // Restricts the sibling group to issues in the GreenHopper list, in GreenHopper order,
      // before reordering them to match the forest.
      LongList issuesToReorder = getSameIssuesSubsequenceFromGH(issues, ghList, ghPositionMap);
      return reorder(issuesToReorder, positionMap, undoCommands);
    }

    private String getSyncUndoDescription(String operation) {
      return  "GH " + operation + " Sync: " + myInstance.getInstanceId() + ", structure id: " + myInstance.getStructureId()
              + (myRapidViewId == null ?
                  ", projects: " + JiraFunc.PROJECT_KEY.arrayList(myProjects) :
                  ", rapid board: " + getRapidViewName(myRapidViewId)
              )
              + ", user " + StructureUtil.username(myHelper.getUser());
    }

    /**
     * Lists of fewer than two issues cannot be out of order. The result tells whether any moves
     * were computed, even if applying some of them failed.
     */
    private boolean reorder(@Nullable LongList ghlist, LongListHashIndex positionMap, List<String> undoCommands) {
      if(ghlist == null || ghlist.size() < 2)
        return false;

      List<SyncUtil.Move> moves = SyncUtil.rearrangeSameLevelIssues(ghlist, positionMap);
      boolean changed = !moves.isEmpty();
      if(changed) {
        myLog.debug("GH reorder:", ghlist, "moves:", moves);
        applyRankChanges(ghlist, moves, undoCommands);
      }
      return changed;
    }

    /**
     * Replays each move on a working copy of the list so later moves see earlier ones. A request
     * to place 'what' after 'after' becomes a rank call relative to a neighbour: moving down ranks
     * it next to 'after', moving up ranks it against the issue now following 'after'. Moves that
     * already hold and moves naming issues not in the list are skipped.
     */
    private void applyRankChanges(LongList ghlist, List<SyncUtil.Move> moves, List<String> undoCommands) {
      LongArray workingGH = new LongArray(ghlist);
      for (SyncUtil.Move move : moves) {
        long what = move.getIssue();
        long after = move.getAfter();
        if(what == after)
          continue;

        int wi = workingGH.indexOf(what);
        if (wi < 0)
          continue;
        int ti;
        // An 'after' of 0 means the front: ti becomes -1, so the issue is placed before the
        // current first issue.
        if (after == 0)
          ti = -1;
        else {
          ti = workingGH.indexOf(after);
          if (ti < 0)
            continue;
        }

        // ti == wi only when 'after' equals 'what', which is skipped above. E.g. in [A, B, C, D],
        // A after C gives wi=0, ti=2, down, target C, list [B, C, A, D] and undo relative to B; D
        // after A gives wi=3, ti=0, up, target B, list [A, D, B, C].
        if (!(ti == wi - 1 || ti == wi)) {
          long target = 0;
          String undoLine = null;
          boolean moveDown = wi < ti;
          if (moveDown) {
            if (wi + 1 < workingGH.size())
              undoLine = "changeRank up " + myRankField.getId() + " " + what + " " + workingGH.get(wi + 1);
            target = after;
            workingGH.insert(ti + 1, what);
            workingGH.removeAt(wi);
            if (logger.isDebugEnabled())
              myLog.debug("!apply! => GH move", myLog.issue(what), "after", myLog.issue(after),
                  "DOWN-AFTER", myLog.issue(target));
          }
          else {
            assert wi > ti : wi + " " + ti;
            if (wi > 0)
              undoLine = "changeRank down " + myRankField.getId() + " " + what + " " + workingGH.get(wi - 1);
            target = workingGH.get(ti + 1);
            workingGH.removeAt(wi);
            workingGH.insert(ti + 1, what);
            if (logger.isDebugEnabled())
              myLog.debug("!apply! => GH move", myLog.issue(what), "after", myLog.issue(after),
                  "UP-AFTER", myLog.issue(target));

          }
          // An undo line is kept only when the rank call succeeded and the issue had a neighbour
          // to go back to.
          boolean b = moveRank(what, target, moveDown);
          if (!b) {
            myLog.warn("could not update rank for issue", myLog.issue(what), "when synchronizing from structure");
          } else if (undoLine != null) {
            undoCommands.add(undoLine);
          }
        }
      }
    }

    /**
     * Both issues must load; the rank accessor then places the issue relative to base in the
     * direction applyRankChanges chose.
     */
    private boolean moveRank(long issue, long base, boolean moveDown) {
      MutableIssue movedIssue = getIssue(issue);
      MutableIssue baseIssue = getIssue(base);
      if (movedIssue == null || baseIssue == null) {
        return false;
      }
      return myRankAccessor.moveRank(myHelper.getUser(), myRankField, movedIssue, baseIssue, moveDown);
    }

    /**
     * Reorders forest siblings to match GreenHopper rank. With no parents given, every issue's
     * children and the roots (parent 0) are checked; otherwise only the children of positive
     * parent ids. All moves go in one forest transaction, each failure is logged and skipped, and
     * the cached forest is dropped afterwards.
     */
    private void syncInRank(final LongList parentsToCheck) throws StructureException {
      myLog.debug("syncInRank()", parentsToCheck == null ? "all forest" : "parents(" + parentsToCheck + ")");

      Forest forest = getForest();
      if(forest == null || forest.isEmpty())
        return;
      LongListHashIndex ghPositionMap = getGHPositionMap();
      // With fewer than two GreenHopper issues there is no order to apply.
      if(ghPositionMap.size() < 2)
        return;

      final Map<Long, List<SyncUtil.Move>> moves = new LinkedHashMap<Long, List<SyncUtil.Move>>();
      if(parentsToCheck == null) {
        LongList issues = forest.getIssues();
        for (int i = 0, size = issues.size(); i < size; i++) {
          addRearrangeMoves(issues.get(i), forest.getChildrenAtIndex(i), ghPositionMap, moves);
        }
        addRearrangeMoves(0, forest.getRoots(), ghPositionMap, moves);
      } else {
        for (int i = 0, size = parentsToCheck.size(); i < size; i++) {
          long parent = parentsToCheck.get(i);
          if(parent > 0)
            addRearrangeMoves(parent, forest.getChildren(parent), ghPositionMap, moves);
        }
      }

      if(!moves.isEmpty()) {
        myStructureManager.updateForest(myHelper.getUser(), false, new ForestTransaction<Object>() {
          @Override
          public Object transaction(ForestAccessor accessor) {
            long sid = myInstance.getStructureId();
            for(Map.Entry<Long, List<SyncUtil.Move>> e : moves.entrySet()) {
              Long under = e.getKey();
              for(SyncUtil.Move move : e.getValue()) {
                try {
                  if(logger.isDebugEnabled())
                    myLog.debug("!apply! => MOVE",
                        myLog.issue(move.getIssue()), "under", myLog.issue(under), "after", myLog.issue(move.getAfter()));
                  accessor.moveSubtree(sid, move.getIssue(), under, move.getAfter());
                } catch(StructureException ee) {
                  myLog.warnExceptionIfDebug(ee, "could not move", myLog.issue(move.getIssue()),
                      "under", myLog.issue(under), "after", myLog.issue(move.getAfter()));
                }
              }
            }
            return null;
          }
        });
        mySourceForest = null;
      }

      myLog.debug("syncInRank() done");
    }

    /**
     * Skips a sibling group when any child appears among the structure changes of this run, so
     * rank does not override a reordering made in the structure; the blocked moves are computed
     * only for debug logging.
     */
    private void addRearrangeMoves(long parent, LongArray children, LongListHashIndex ghPositionMap,
      Map<Long, List<SyncUtil.Move>> target)
    {
      if(children == null || children.isEmpty())
        return;

      if(!myStructureChangedSorted.isEmpty()) {
        // if any of the children has changed in the structure, skip reordering them
        long blockingIssue = getFirstElementOfIntersection(children, myStructureChangedSorted);
        if(blockingIssue != 0) {
          if(logger.isDebugEnabled()) {
            List<SyncUtil.Move> blockedMoves = SyncUtil.rearrangeSameLevelIssues(children, ghPositionMap);
            if(!blockedMoves.isEmpty()) {
              myLog.debug("structure reordering skipped under " + StructureUtil.getDebugIssueString(parent)
                  + ", children:" + children + ", due to concurrent changes in structure "
                  + StructureUtil.getDebugIssueString(blockingIssue)
                  + ", " + myStructureChangedSorted + "; blocked moves: " + blockedMoves);
            }
          }
          return;
        }
      }

      List<SyncUtil.Move> m = SyncUtil.rearrangeSameLevelIssues(children, ghPositionMap);
      if(!m.isEmpty())
        target.put(parent, m);
    }

    /**
     * Checks whether two series have common elements. The series do not have to be
     * of the same size. Returns first found element from the intersection, for consistency with contains.
     *
     * @return the first element from list which is found in the sortedList,
     * or 0 if the intersection is empty.
     */
    private long getFirstElementOfIntersection(LongList list, LongList sortedList) {
      // With a single sorted element, one linear contains on the list replaces a binary search for
      // each item.
      if(sortedList.size() == 1) {
        long candidate = sortedList.get(0);
        return list.contains(candidate) ? candidate : 0;
      }
      for (LongIterator itemIt : list) {
        if (sortedList.binarySearch(itemIt.value()) >= 0) {
          return itemIt.value();
        }
      }
      return 0;
    }

    /**
     * Built lazily from getGHIssues and kept until syncOutRank clears it.
     */
    private LongListHashIndex getGHPositionMap() {
      if(myGHPositionMap == null) {
        LongList ghIssues = getGHIssues();
        myGHPositionMap = new LongListHashIndex(ghIssues);
      }
      return myGHPositionMap;
    }

    private LongList getGHIssues() {
      if(myGHIssues == null) {
        // Set to the empty list before searching, so a failed search is cached as empty and not
        // retried in this run.
        myGHIssues = LongList.EMPTY;
        Query query;
        try {
          query = getBaseGreenHopperQuery();
          myGHIssues = myHelper.searchAndSortQuery(query, myHelper.getUser());
        } catch (SearchException e) {
          myLog.errorException(e, "cannot sync: search exception");
        }
      }
      return myGHIssues;
    }

    @Nullable
    private LongList getGH61Epics() {
      if(myGH61RealEpicType == null)
        return null;
      Query query;
      try {
        query = getBaseGreenHopperQuery();
        query = JqlQueryBuilder.newBuilder(query).where()
            .defaultAnd().issueType(myGH61RealEpicType.getId()).buildQuery();
        return myHelper.searchAndSortQuery(query, myHelper.getUser());
      } catch (SearchException e) {
        myLog.errorException(e, "cannot sync: search exception");
        return LongList.EMPTY;
      }
    }

    /**
     * Standard issue types, leaving out the real epic type when known so epics are not ranked
     * twice.
     */
    private LongList getGHIssuesStandard() {
      Query query;
      try {
        query = getBaseGreenHopperQuery();
        JqlClauseBuilder builder = JqlQueryBuilder.newBuilder(query).where().defaultAnd().issueTypeIsStandard();
        if(myGH61RealEpicType != null)
          builder.not().issueType(myGH61RealEpicType.getId());
        query = builder.buildQuery();
        return myHelper.searchAndSortQuery(query, myHelper.getUser());
      } catch (SearchException e) {
        myLog.errorException(e, "cannot sync: search exception");
        return LongList.EMPTY;
      }
    }

    /**
     * Unknown issues and missing parent ids go into group -1, which syncOutRank skips because it
     * only reorders positive parents. E.g. ranked [s1 of P, s2 of Q, s3 of P] becomes [s1, s3,
     * s2].
     */
    private LongList getGHIssuesSubtasksGroupedByParent() {
      Query query;
      try {
        query = getBaseGreenHopperQuery();
        query = JqlQueryBuilder.newBuilder(query).where().defaultAnd().issueTypeIsSubtask().buildQuery();
        LongList issues = myHelper.searchAndSortQuery(query, myHelper.getUser());
        // The search sorts by rank, which interleaves subtasks of different parents, so they are
        // grouped by parent here, keeping the rank order within each group.
        Map<Long, LongArray> byParent = new LinkedHashMap<Long, LongArray>();
        for (LongIterator it : issues) {
          MutableIssue issue = getIssue(it.value());
          long parent = issue == null ? -1 : Util.nn(issue.getParentId(), -1L);
          LongArray group = byParent.get(parent);
          if (group == null) {
            group = new LongArray();
            byParent.put(parent, group);
          }
          group.add(it.value());
        }
        LongArray grouped = new LongArray(issues.size());
        for (LongArray group : byParent.values())
          grouped.addAll(group);
        return grouped;
      } catch (SearchException e) {
        myLog.errorException(e, "cannot sync: search exception");
        return LongList.EMPTY;
      }
    }

    /**
     * Loaded on first use after any invalidation; every forest-changing step sets mySourceForest
     * to null so this reloads.
     */
    private Forest getForest() {
      if(mySourceForest == null)
        mySourceForest = getSourceForest(myInstance, myLog);
      return mySourceForest;
    }
  }
}
