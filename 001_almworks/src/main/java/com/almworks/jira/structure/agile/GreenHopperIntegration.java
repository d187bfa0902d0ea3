/*
 * Connects to the optional agile plugin (GreenHopper) for epics, sprints, rapid views and ranking,
 * while still running when that plugin is absent or its internals differ. The constructor only
 * stores the Jira managers. Each helper wrapper is created lazily on first use and kept in a
 * volatile field, so public methods can be called in any order. Epic lookups join the pieces: the
 * epic link type comes from the plugin's service wrapper or, failing that, a guesser, and the epic
 * issue type comes from its own wrapper. Both are then matched against an issue's inward links.
 * Rapid-view methods go through the rapid view wrapper and the saved-filter manager, and the
 * permission checks return a localized message instead of throwing.
 */
package com.almworks.jira.structure.agile;

import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.query.Query;
import com.atlassian.query.order.SearchSort;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreenHopperIntegration {
  private static final Logger logger = LoggerFactory.getLogger(GreenHopperIntegration.class);

  public static final String GH_PLUGIN_KEY = "com.pyxis.greenhopper.jira";
  public static final String SPRINT_FIELD_TYPE_KEY = "com.pyxis.greenhopper.jira:gh-sprint";

  /**
   * Thresholds compared against the value from getGreenHopperVersion: supportsRapidViews needs at
   * least GH_6 and getEpicLinkFieldId needs at least GH_6_1.
   */
  public static final int GH_6 = 60000;
  public static final int GH_6_1 = 60100;

  private final PluginAccessor myPluginAccessor;
  private final IssueLinkTypeManager myLinkTypeManager;
  private final IssueLinkManager myLinkManager;
  private final SearchRequestManager mySearchRequestManager;
  private final PermissionManager myPermissionManager;
  private final CustomFieldManager myCustomFieldManager;
  private final IssueEventBridge myEventBridge;

  /**
   * Result can be 0 for unknown.
   */
  private volatile Integer myGreenHopperVersion = null;

  private volatile EpicServiceWrapper myEpicServiceWrapper = null;
  private volatile EpicCustomFieldServiceWrapper myEpicCustomFieldServiceWrapper = null;
  private volatile IssueTypeServiceWrapper myIssueTypeServiceWrapper = null;
  private volatile EpicLinkTypeServiceWrapper myEpicLinkTypeServiceWrapper = null;
  private volatile EpicLinkTypeGuesser myEpicLinkTypeGuesser = null;
  private volatile RapidViewServiceWrapper myRapidViewServiceWrapper = null;
  private volatile SprintServicesWrapper mySprintServicesWrapper = null;

  public GreenHopperIntegration(PluginAccessor pluginAccessor, IssueLinkTypeManager linkTypeManager,
    IssueLinkManager linkManager, SearchRequestManager searchRequestManager, PermissionManager permissionManager,
    CustomFieldManager customFieldManager, IssueEventBridge eventBridge)
  {
    myPluginAccessor = pluginAccessor;
    myLinkTypeManager = linkTypeManager;
    myLinkManager = linkManager;
    mySearchRequestManager = searchRequestManager;
    myPermissionManager = permissionManager;
    myCustomFieldManager = customFieldManager;
    myEventBridge = eventBridge;
  }

  /**
   * 0 if no GH installed
   */
  public int getGreenHopperVersion() {
    // Reads the volatile field once into a local so the check and the return see the same value;
    // two threads racing on the first call may both compute it, and the last write is the one
    // kept.
    Integer r = myGreenHopperVersion;
    if (r == null)
      myGreenHopperVersion = r = calcGreenHopperVersion();
    return r;
  }

  /**
   * Returns 0 when the plugin or its information is missing or any exception occurs, so callers
   * only need to compare against the version thresholds.
   */
  private int calcGreenHopperVersion() {
    try {
      Plugin plugin = myPluginAccessor.getPlugin(GH_PLUGIN_KEY);
      if (plugin == null)
        return 0;
      PluginInformation pi = plugin.getPluginInformation();
      if (pi == null)
        return 0;
      return CommonUtil.getVersionSignature(pi.getVersion());
    } catch (Exception e) {
      logger.warn(this + " cannot figure out GH version", e);
      return 0;
    }
  }

  @NotNull
  public EpicServiceWrapper getEpicServiceWrapper() {
    EpicServiceWrapper wrapper = myEpicServiceWrapper;
    if (wrapper == null)
      myEpicServiceWrapper = wrapper = new EpicServiceWrapper(myEventBridge);
    return wrapper;
  }

  @NotNull
  private EpicCustomFieldServiceWrapper getEpicCustomFieldServiceWrapper() {
    EpicCustomFieldServiceWrapper wrapper = myEpicCustomFieldServiceWrapper;
    if (wrapper == null)
      myEpicCustomFieldServiceWrapper = wrapper = new EpicCustomFieldServiceWrapper();
    return wrapper;
  }

  /**
   * Get epic name custom field from GreenHopper
   * @return Epic Name custom field, or null on error or not found
   */
  @Nullable
  public CustomField getEpicNameCustomField() {
    return getEpicCustomFieldServiceWrapper().getEpicNameCustomField();
  }

  /**
   * Get epic link custom field from GreenHopper
   * @return Epic Link custom field, or null on error or not found
   */
  @Nullable
  public CustomField getEpicLinkCustomField() {
    return getEpicCustomFieldServiceWrapper().getEpicLinkCustomField();
  }

  /**
   * Get Sprint custom field created by GreenHopper.
   * @return Sprint custom field, or null on error or not found
   */
  @Nullable
  public CustomField getSprintCustomField() {
    // try to find by name
    Collection<CustomField> sprintCFTs = myCustomFieldManager.getCustomFieldObjectsByName("Sprint");
    if (sprintCFTs.size() == 1)
      return sprintCFTs.iterator().next();

    // not found by name, so iterate over all CFTs
    for (CustomField field : myCustomFieldManager.getCustomFieldObjects())
      if (isSprintField(field))
        return field;

    return null;
  }

  /**
   * Matches on the custom field type key rather than the field name, so a renamed sprint field is
   * still recognized.
   */
  static boolean isSprintField(@NotNull CustomField field) {
    return SPRINT_FIELD_TYPE_KEY.equals(field.getCustomFieldType().getKey());
  }

  @NotNull
  private IssueTypeServiceWrapper getIssueTypeServiceWrapper() {
    IssueTypeServiceWrapper wrapper = myIssueTypeServiceWrapper;
    if (wrapper == null)
      myIssueTypeServiceWrapper = wrapper = new IssueTypeServiceWrapper();
    return wrapper;
  }

  @Nullable
  public IssueType getEpicIssueType() {
    return getIssueTypeServiceWrapper().getEpicIssueType();
  }

  @NotNull
  private EpicLinkTypeServiceWrapper getEpicLinkTypeServiceWrapper() {
    EpicLinkTypeServiceWrapper wrapper = myEpicLinkTypeServiceWrapper;
    if (wrapper == null)
      myEpicLinkTypeServiceWrapper = wrapper = new EpicLinkTypeServiceWrapper();
    return wrapper;
  }

  @NotNull
  private EpicLinkTypeGuesser getEpicLinkTypeGuesser() {
    EpicLinkTypeGuesser wrapper = myEpicLinkTypeGuesser;
    if (wrapper == null)
      myEpicLinkTypeGuesser = wrapper = new EpicLinkTypeGuesser(myLinkTypeManager, myLinkManager);
    return wrapper;
  }

  @Nullable
  public IssueLinkType getEpicLinkType() {
    // Tries the plugin's own service first; only when that yields null does it fall back to
    // guessing from the link types and links known to Jira.
    IssueLinkType epicLinkType;
    epicLinkType = getEpicLinkTypeServiceWrapper().getEpicLinkType();
    if (epicLinkType == null) {
      logger.info("Cannot get epic link type from GreenHopper, guessing");
      epicLinkType = getEpicLinkTypeGuesser().getEpicLinkType();
    }
    return epicLinkType;
  }

  /**
   * @return Epic Link field ID from GreenHopper. Null if cannot be determined
   * or if integration is not supported in current version.
   */
  @Nullable
  public String getEpicLinkFieldId() {
    // Below GH_6_1 this returns null without resolving the custom field at all.
    return getGreenHopperVersion() >= GH_6_1 ? JiraFunc.CUSTOMFIELD_ID.la(getEpicLinkCustomField()) : null;
  }

  /**
   * Find the epic of the passed issue (if any).
   * @param issueId ID of issue to find epic for
   * @return epic found, or null if not found or not available due to some error
   */
  @Nullable
  public Issue getEpic(@Nullable Long issueId, @NotNull Long epicLinkType, @NotNull String epicIssueType) {
    // permissions are not checked here
    if (issueId == null)
      return null;
    // Inward links are the ones where this issue is the destination, so the link's source is the
    // candidate epic.
    List<IssueLink> links = myLinkManager.getInwardLinks(issueId);
    if (links != null) {
      for (IssueLink link : links) {
        // Both conditions must hold: the link type id matches and the source issue has the epic
        // issue type; the first link passing both is returned.
        if (epicLinkType.equals(JiraFunc.LINKTYPE_ID.la(link.getIssueLinkType()))) {
          Issue epic = link.getSourceObject();
          if (epicIssueType.equals(JiraFunc.ISSUE_ISSUETYPEID.la(epic)))
            return epic;
        }
      }
    }
    return null;
  }

  @Nullable
  public Issue getEpic(@Nullable Long issueId) {
    if (issueId == null)
      return null;
    // Resolves the link type and issue type again on every call; a missing object or a null id on
    // either makes the answer null rather than an error.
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
    // Compares issue type ids only, so an issue is an epic exactly when its type id equals the
    // epic type's id.
    return epicIssueType.getId().equals(issue.getIssueTypeId());
  }

  public String getEpicName(@NotNull Issue epic) {
    CustomField epicNameField = getEpicNameCustomField();
    if (epicNameField != null) {
      // Falls back to the issue key when the Epic Name field can't be found or its value is not a
      // String, for example when it is empty (null).
      Object name = epicNameField.getValue(epic);
      if (name instanceof String)
        //noinspection RedundantCast
        return (String) name;
    }
    return epic.getKey();
  }

  @NotNull
  private RapidViewServiceWrapper getRapidViewServiceWrapper() {
    RapidViewServiceWrapper wrapper = myRapidViewServiceWrapper;
    if (wrapper == null)
      myRapidViewServiceWrapper = wrapper = new RapidViewServiceWrapper();
    return wrapper;
  }

  public boolean supportsRapidViews() {
    // The version check runs first, so isResolved is not consulted when the plugin is older than
    // GH_6 or missing (version 0).
    return getGreenHopperVersion() >= GH_6 && getRapidViewServiceWrapper().isResolved();
  }

  @NotNull
  public List<RapidView> getRapidViews(ApplicationUser user) {
    return getRapidViewServiceWrapper().getRapidViews(user);
  }

  @Nullable
  public SearchRequest getRapidViewSavedFilter(ApplicationUser user, long rapidViewId) {
    // Null comes back both when the wrapper has no filter query id and when no saved filter exists
    // under that id; callers cannot tell the two apart.
    Long queryId = getRapidViewServiceWrapper().getRapidViewFilterQueryId(user, rapidViewId);
    if (queryId != null) {
      SearchRequest searchRequest = mySearchRequestManager.getSearchRequestById(queryId);
      if (searchRequest != null)
        return searchRequest;
    }
    // no query id or no search request, maybe the filter was deleted
    // todo detect and report this state somehow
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
  public String getRapidViewName(ApplicationUser user, long rapidViewId) {
    return getRapidViewServiceWrapper().getRapidViewName(user, rapidViewId);
  }

  @NotNull
  public SprintServicesWrapper getSprintServicesWrapper() {
    SprintServicesWrapper wrapper = mySprintServicesWrapper;
    if (wrapper == null)
      mySprintServicesWrapper = wrapper = new SprintServicesWrapper();
    return wrapper;
  }

  @Override
  public String toString() {
    return "GreenHopperIntegration";
  }

  // todo do not hadck DISPLAY error messages
  @Nullable
  public String checkChangeRankPermissions(@NotNull Issue issue) {
    // Rank and sprint changes both require the schedule-issues project permission for the current
    // Structure user; a non-null result is the localized message to display, null means allowed.
    if (!myPermissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, StructureAuth.getUser()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-schedule-perm");
    return null;
  }

  @Nullable
  public String checkChangeSprintPermissions(@NotNull Issue issue) {
    if (!myPermissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, issue, StructureAuth.getUser()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-schedule-perm");
    // todo check sprint field permissions?
    return null;
  }

  @Nullable
  public String checkChangeEpicPermissions(@NotNull Issue issue) {
    // Changing the epic requires the edit-issues permission rather than schedule-issues.
    if (!myPermissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue, StructureAuth.getUser()))
      return StructureUtil.getTextInCurrentUserLocale("s.ext.gen.agile.block.no-edit-perm");
    // todo check epic field permissions?
    return null;
  }

  /**
   * Get rank custom field that is used as order-by of the rapid view's filter.
   * @param rapidViewId ID of rapid view
   * @return rank custom field, if any
   *         null if filter order is not simple custom field ordering, or the field is not a rank field.
   */
  @Nullable
  public CustomField getRankFieldFromRapidView(long rapidViewId, ApplicationUser user, RankAPIAccessor rankAccessor) {
    Query query = getRapidViewFilterQuery(user, rapidViewId);
    if (query == null)
      return null;
    // Only an order-by with exactly one sort is considered; for example ORDER BY Rank gives the
    // field "Rank" to resolve, while ORDER BY Rank, created gives null.
    List<SearchSort> sorts = query.getOrderByClause().getSearchSorts();
    if (sorts.size() == 1) {
      SearchSort sort = sorts.iterator().next();
      return findRankCustomField(sort.getField(), rankAccessor);
    }
    return null;
  }

  @Nullable
  private CustomField findRankCustomField(String fieldName, RankAPIAccessor rankAccessor) {
    // try to resolve field as custom field
    JqlCustomFieldId id = JqlCustomFieldId.parseJqlCustomFieldId(fieldName);
    if (id != null) {
      CustomField customField = myCustomFieldManager.getCustomFieldObject(id.getId());
      if (rankAccessor.isRankCustomField(customField))
        return customField;
      else
        return null;
    }
    // try to resolve as named field
    Collection<CustomField> customFields = myCustomFieldManager.getCustomFieldObjectsByName(fieldName);
    // Several custom fields can share a name; the first one the rank service reports as a rank
    // field is returned.
    for (CustomField customField : customFields) if (rankAccessor.isRankCustomField(customField))
      return customField;
    return null;
  }
}
