/*
 * Wraps Jira and agile-plugin access for epics, sprints, boards and rank fields. Jira managers
 * injected through the constructor answer link, filter, permission and custom field queries.
 * Fields and types come from GreenHopperAccessor, and board data comes from service wrappers
 * created anew on each call. The only cached state is the plugin version, computed lazily. Each
 * permission check returns a message in the current user's locale when the action is denied and
 * null when it is allowed.
 */
package com.almworks.structure.commons.agile;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.query.Query;
import com.atlassian.query.order.SearchSort;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreenHopperIntegration {
  private static final Logger logger = LoggerFactory.getLogger(GreenHopperIntegration.class);

  /**
   * Key used with the plugin accessor to find the plugin and read its version.
   */
  public static final String GH_PLUGIN_KEY = "com.pyxis.greenhopper.jira";

  // constants from Greenhopper
  public static final String SPRINT_FIELD_TYPE_KEY = "com.pyxis.greenhopper.jira:gh-sprint";

  private final PluginAccessor myPluginAccessor;
  private final IssueLinkManager myLinkManager;
  private final SearchRequestManager mySearchRequestManager;
  private final PermissionManager myPermissionManager;
  private final CustomFieldManager myCustomFieldManager;
  private final StructurePluginHelper myHelper;

  /**
   * Null until the first getGreenHopperVersion call. After that it is kept for the life of the
   * instance, so later plugin changes are not seen.
   */
  private volatile Integer myGreenHopperVersion = null;

  public GreenHopperIntegration(PluginAccessor pluginAccessor, IssueLinkManager linkManager, SearchRequestManager searchRequestManager, CustomFieldManager customFieldManager,
    PermissionManager permissionManager, StructurePluginHelper helper)
  {
    myPluginAccessor = pluginAccessor;
    myLinkManager = linkManager;
    mySearchRequestManager = searchRequestManager;
    myCustomFieldManager = customFieldManager;
    myPermissionManager = permissionManager;
    myHelper = helper;
  }

  public static boolean isSprintField(@NotNull CustomFieldType<?, ?> customFieldType) {
    return SPRINT_FIELD_TYPE_KEY.equals(customFieldType.getKey());
  }

  public int getGreenHopperVersion() {
    // Reads the volatile field once. Concurrent first calls may each compute the version, and
    // whichever writes last is kept.
    Integer r = myGreenHopperVersion;
    if (r == null)
      myGreenHopperVersion = r = calcGreenHopperVersion();
    return r;
  }

  private int calcGreenHopperVersion() {
    try {
      // 0 stands for every failure: no plugin, no plugin information, or any exception, which is
      // logged along with this object's toString.
      Plugin plugin = myPluginAccessor.getPlugin(GH_PLUGIN_KEY);
      if (plugin == null)
        return 0; // assuming GH is not enabled
      PluginInformation pi = plugin.getPluginInformation();
      if (pi == null)
        return 0; // assuming not installed
      return CommonUtil.getVersionSignature(pi.getVersion());
    } catch (Exception e) {
      logger.warn("{} cannot figure out GH version", this, e);
      return 0;
    }
  }

  @NotNull
  public EpicServiceWrapper getEpicServiceWrapper() {
    return new EpicServiceWrapper();
  }

  @Nullable
  public CustomField getEpicNameCustomField() {
    return GreenHopperAccessor.getEpicNameCustomField();
  }

  @Nullable
  public CustomField getEpicLinkCustomField() {
    return GreenHopperAccessor.getEpicLinkCustomField();
  }

  @Nullable
  public CustomField getSprintCustomField() {
    return GreenHopperAccessor.getSprintCustomField();
  }

  @Nullable
  public IssueType getEpicIssueType() {
    return GreenHopperAccessor.getEpicIssueType();
  }

  @Nullable
  public IssueLinkType getEpicLinkType() {
    return GreenHopperAccessor.getEpicLinkType();
  }

  @Nullable
  public String getEpicLinkFieldId() {
    return JiraFunc.CUSTOMFIELD_ID.la(getEpicLinkCustomField());
  }

  @Nullable
  public Issue getEpic(@Nullable Long issueId, @NotNull Long epicLinkType, @NotNull String epicIssueType) {
    if (issueId == null) return null;

    // Walks inward links, where the epic is the link's source. The first link of the epic link
    // type whose source has the epic issue type wins. A null issue id, a null link list or no
    // match gives null.
    List<IssueLink> links = myLinkManager.getInwardLinks(issueId);
    if (links != null) {
      for (IssueLink link : links) {
        if (epicLinkType.equals(JiraFunc.LINKTYPE_ID.la(link.getIssueLinkType()))) {
          Issue epic = link.getSourceObject();
          if (epicIssueType.equals(JiraFunc.ISSUE_ISSUETYPEID.la(epic))) {
            return epic;
          }
        }
      }
    }

    return null;
  }

  @Nullable
  public Issue getEpic(@Nullable Long issueId) {
    if (issueId == null)
      return null;
    // If either the link type or the issue type is missing or has no id, there is nothing to match
    // against.
    IssueLinkType epicLinkType = getEpicLinkType();
    if (epicLinkType == null || epicLinkType.getId() == null)
      return null;
    IssueType epicIssueType = getEpicIssueType();
    if (epicIssueType == null || epicIssueType.getId() == null)
      return null;
    return getEpic(issueId, epicLinkType.getId(), epicIssueType.getId());
  }

  public boolean isEpic(@Nullable Issue issue) {
    if (issue == null)
      return false;
    IssueType epicIssueType = getEpicIssueType();
    if (epicIssueType == null || epicIssueType.getId() == null)
      return false;
    // Issues match by issue type id; the result is false when no epic type is configured.
    return epicIssueType.getId().equals(issue.getIssueTypeId());
  }

  public String getEpicName(@NotNull Issue epic) {
    CustomField epicNameField = getEpicNameCustomField();
    if (epicNameField != null) {
      // Falls back to the issue key when the name field is absent or its value is not a String,
      // including null.
      Object name = epicNameField.getValue(epic);
      if (name instanceof String)
        return (String) name;
    }
    return epic.getKey();
  }

  @NotNull
  private RapidViewServiceWrapper getRapidViewServiceWrapper() {
    // Each call builds a fresh wrapper, so isResolved is asked of a new wrapper every time.
    return new RapidViewServiceWrapper();
  }

  public boolean supportsRapidViews() {
    return getRapidViewServiceWrapper().isResolved();
  }

  @NotNull
  public List<RapidView> getRapidViews(ApplicationUser user) {
    return getRapidViewServiceWrapper().getRapidViews(user);
  }

  @NotNull
  public List<RapidView> getRapidViews(@Nullable ApplicationUser user, @NotNull Project project) {
    return getProjectRapidViewServiceWrapper().findRapidViewsByProject(user, project);
  }

  @NotNull
  public Set<Project> findProjectsByRapidView(@Nullable ApplicationUser user, long rapidViewId) {
    return getProjectRapidViewServiceWrapper().findProjectsByRapidView(user, rapidViewId);
  }

  @NotNull
  private ProjectRapidViewServiceWrapper getProjectRapidViewServiceWrapper() {
    // The project wrapper gets its own fresh board service wrapper.
    return new ProjectRapidViewServiceWrapper(new RapidViewServiceWrapper());
  }

  @Nullable
  public SearchRequest getRapidViewSavedFilter(ApplicationUser user, long rapidViewId) {
    // A board with no filter query id gives null. When no filter comes back,
    // getRapidViewFilterQuery also returns null.
    Long queryId = getRapidViewServiceWrapper().getRapidViewFilterQueryId(user, rapidViewId);
    if (queryId != null) {
      return mySearchRequestManager.getSearchRequestById(queryId);
    }

    return null;
  }

  @Nullable
  public Query getRapidViewFilterQuery(ApplicationUser user, long rapidViewId) {
    SearchRequest filter = getRapidViewSavedFilter(user, rapidViewId);
    return filter != null ? filter.getQuery() : null;
  }

  @Nullable
  public Object getRapidView(ApplicationUser user, long rapidViewId) {
    return getRapidViewServiceWrapper().getRapidView(user, rapidViewId);
  }

  public LongSet filterInvisibleRapidViews(ApplicationUser user, LongSet rapidViewIds) {
    return getRapidViewServiceWrapper().filterInvisibleRapidViews(user, rapidViewIds);
  }

  @Nullable
  public String getRapidViewName(ApplicationUser user, @Nullable Long rapidViewId) {
    return rapidViewId != null ? getRapidViewServiceWrapper().getRapidViewName(user, rapidViewId) : null;
  }

  @NotNull
  public String formatSprintName(@NotNull Sprint sprint, @Nullable ApplicationUser user) {
    // The board name is folded into the name first, then the state key wraps the result. For
    // example, an active sprint on a board gets the active text around the name-board text.
    I18nHelper i18n = myHelper.getI18n();
    String name = sprint.getName();
    String rapidViewName = getRapidViewName(user, sprint.getRapidViewId());
    if (rapidViewName != null)
      name = i18n.getText("s.ext.it.sprint.summary.name-board", name, rapidViewName);
    switch (sprint.getState()) {
    case ACTIVE:
      return i18n.getText("s.ext.it.sprint.summary.active", name);
    case FUTURE:
      return i18n.getText("s.ext.it.sprint.summary.future", name);
    case CLOSED:
      return i18n.getText("s.ext.it.sprint.summary.closed", name);
    // States other than these three keep the name, possibly board-qualified, without a state
    // marker.
    default:
      return name;
    }
  }

  @NotNull
  public SprintServicesWrapper getSprintServicesWrapper() {
    return new SprintServicesWrapper();
  }

  @Nullable
  public String checkChangeRankPermissions(@NotNull Issue issue) {
    // Changing rank and changing sprint both need SCHEDULE_ISSUES, while epic changes need
    // EDIT_ISSUES.
    if (!myPermissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, StructureAuth.getUser())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-schedule-perm");
    }
    return null;
  }

  @Nullable
  public String checkChangeSprintPermissions(@NotNull Issue issue) {
    if (!myPermissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, StructureAuth.getUser())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-schedule-perm");
    }
    return null;
  }

  @Nullable
  public String checkChangeEpicPermissions(@NotNull Issue issue) {
    if (!myPermissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, StructureAuth.getUser())) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-edit-perm");
    }
    return null;
  }

  @Nullable
  public CustomField getRankFieldFromRapidView(long rapidViewId, ApplicationUser user, RankAPIAccessor rankAccessor) {
    Query query = getRapidViewFilterQuery(user, rapidViewId);
    if (query == null) return null;
    // Only a board filter sorted by exactly one field yields a rank field. No sort, or a sort on
    // several fields, gives null.
    List<SearchSort> sorts = query.getOrderByClause().getSearchSorts();
    if (sorts.size() == 1) {
      SearchSort sort = sorts.iterator().next();
      return findRankCustomField(sort.getField(), rankAccessor);
    }
    return null;
  }

  @Nullable
  private CustomField findRankCustomField(String fieldName, RankAPIAccessor rankAccessor) {
    // A field reference that parses as a custom field id is looked up by id only, with no fallback
    // to the name if that field is not a rank field.
    JqlCustomFieldId id = JqlCustomFieldId.parseJqlCustomFieldId(fieldName);
    if (id != null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(id.getId());
      if (rankAccessor.isRankCustomField(customField)) {
        return customField;
      } else {
        return null;
      }
    }

    // Otherwise the name may match several custom fields, and the first rank field among them is
    // returned.
    Collection<CustomField> customFields = myCustomFieldManager.getCustomFieldObjectsByName(fieldName);
    for (CustomField customField : customFields) {
      if (rankAccessor.isRankCustomField(customField)) return customField;
    }
    return null;
  }

  @Override
  public String toString() {
    // Fixed text that identifies the instance in log messages such as the version warning.
    return "GreenHopperIntegration";
  }
}
