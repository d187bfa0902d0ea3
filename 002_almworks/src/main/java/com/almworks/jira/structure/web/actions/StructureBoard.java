/*
 * Renders the structure board page by choosing a structure, loading it and exposing it through
 * getters to the page. action() checks that Structure is available to the user, requires the
 * widget and keyboard-shortcut resources, then calls updateAction(). updateAction() takes the
 * structure from a perspective id when one is given, and otherwise from the open parameters, the
 * recent structures or the default, in that order. It then loads the structure with VIEW
 * permission. Opening without a perspective also marks the structure recent and may rewrite the
 * "structure-view" cookie from the "q" search. The getters read fields set during action(), and
 * most of them fall back to an empty or false value when no structure was loaded.
 */
package com.almworks.jira.structure.web.actions;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.settings.BoardIssueLinkActionOption;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.structure.recent.StructureRecentsManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.almworks.jira.structure.web.IssueLinksInfoProvider;
import com.almworks.jira.structure.web.StructureBoardOpenParams;
import com.almworks.jira.structure.webwork.StructureActionSupport;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.plugin.keyboardshortcut.KeyboardShortcutManager;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import webwork.action.ActionContext;
import webwork.action.ResultException;

public class StructureBoard extends StructureActionSupport implements IssueLinksInfoProvider {
  private final KeyboardShortcutManager myShortcutManager;
  private final StructureManager myStructureManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureViewManager myViewManager;
  private final PerspectiveManager myPerspectiveManager;
  private final StructureStatisticsManager myStatisticsManager;
  private final StructureRecentsManager myRecentsManager;

  /**
   * Set only from the "selectedIssueId" parameter when no perspective is used, and null otherwise.
   */
  private Long mySelectedIssue;
  private Structure myStructure;
  /**
   * Only ever holds a view id that setView found accessible with VIEW permission.
   */
  private Long myView;
  private PerspectiveBean myPerspective;
  /**
   * Null unless the board was opened from valid open parameters.
   */
  private Long myVersion;

  public StructureBoard(StructurePluginHelper helper, KeyboardShortcutManager shortcutManager,
      StructureManager structureManager, StructureFavoriteManager favoriteManager, StructureViewManager viewManager,
      PerspectiveManager perspectiveManager, StructureStatisticsManager statisticsManager, StructureRecentsManager recentsManager) {
    super(helper);
    myShortcutManager = shortcutManager;
    myStructureManager = structureManager;
    myFavoriteManager = favoriteManager;
    myViewManager = viewManager;
    myPerspectiveManager = perspectiveManager;
    myStatisticsManager = statisticsManager;
    myRecentsManager = recentsManager;
  }

  @Override
  protected String action() throws ResultException {
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      if (myHelper.isAuthenticated())
        return "disabled";
      addErrorMessage(getText("s.structure.error.anonymous.na"));
      return ERROR;
    }
    myHelper.requireWidgetResource();
    // Shortcuts for both issue actions and issue navigation are requested, because the board lets
    // the user act on issues and move between them.
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issueaction);
    myShortcutManager.requireShortcutsForContext(KeyboardShortcutManager.Context.issuenavigation);
    updateAction();
    return SUCCESS;
  }

  /**
   * Either branch assigns structureId before it is used, and a missing perspective or structure
   * ends the request with an ERROR ResultException rather than a partly filled action.
   */
  private void updateAction() throws ResultException {
    Map parameters = ActionContext.getParameters();
    Long perspectiveId = StructureUtil.getSingleParameterLong(parameters, "p");
    long structureId;
    // A perspective id in "p" takes precedence: the structure comes from the perspective, and the
    // query parameters, version, selected issue and the recent structures are all ignored.
    if (perspectiveId != null) {
      // getOrNull turns an unknown perspective id into null, which the next check reports as
      // "perspective not found".
      myPerspective = myPerspectiveManager.getPerspective(perspectiveId).getOrNull();
      if (myPerspective == null) {
        throw new ResultException(ERROR, getText("s.perspective.notfound", String.valueOf(perspectiveId)));
      }
      // The access counter is updated asynchronously, so the page does not wait on statistics.
      myStatisticsManager.addTotalCountAsync("perspectiveAccessCount");
      structureId = myPerspective.getStructureId();
    } else {
      StructureBoardOpenParams queryParams = new StructureBoardOpenParams().parse(parameters);
      structureId = getStructureId(queryParams);
      // The version is kept only when the open parameters parsed as valid, so a version never
      // comes from the recent structures or the default structure.
      if (queryParams.isValid())
        myVersion = queryParams.getVersion();
      mySelectedIssue = StructureUtil.getSingleParameterLong(parameters, "selectedIssueId");
    }
    try {
      // Any StructureException here, whether from an unknown id or from too little permission, is
      // reported with the same not-found message.
      myStructure = myStructureManager.getStructure(structureId, PermissionLevel.VIEW);
    } catch (StructureException e) {
      throw new ResultException(ERROR, getText("s.manage.edit.notfound", String.valueOf(structureId)));
    }
    // The recent structure and the view cookie are written only when the board was opened without a
    // perspective, so a shared perspective link never changes the user's current structure or view.
    if (perspectiveId == null) {
      myRecentsManager.markStructureRecent(myHelper.getUser(), structureId);
      String search = StructureUtil.getSingleParameter(parameters, "q");
      if (search != null && search.length() > 0)
        updateViewCookie(search);
    }
  }

  /**
   * Turns the search text into a query and a JQL flag in the view cookie. For example,
   * "jql:project = A" becomes q "project = A" with jql true. "filter:123" becomes q "filter = 123"
   * with jql true when the value taken from "123" is positive, and otherwise stays unchanged with
   * jql false.
   */
  private void updateViewCookie(String search) {
    if (search == null)
      return;
    boolean jql = search.startsWith("jql:");
    boolean clearFilter = false;
    if (jql) {
      search = search.substring(4);
    } else if (search.startsWith("filter:")) {
      long filterId = Util.lv(search.substring(7), 0L);
      if (filterId > 0) {
        search = "filter = " + filterId;
        jql = true;
      }
    } else {
      // numeric issue id is replaced with the issue key
      long issueId = Util.lv(search, 0);
      if (issueId > 0) {
        MutableIssue issue = myHelper.getIssueManager().getIssueObject(Long.valueOf(issueId));
        // The key is used only when no error is reported for the issue. Otherwise the search stays
        // as the typed number and the filter flag is left alone.
        if (myHelper.getIssueError(issue, false) == null) {
          search = issue.getKey();
          clearFilter = true;
        }
      }
    }
    ConglomerateCookie cookie = ConglomerateCookie.fromRequest("structure-view", ActionContext.getRequest());
    // Every search also sets the outside, search and columns flags to true.
    cookie.replaceValue("jql", String.valueOf(jql))
      .replaceValue("q", search)
      .replaceValue("outside", "true")
      .replaceValue("search", "true")
      .replaceValue("columns", "true");
    // Only an issue-id search that resolved to a key turns the filter flag off.
    if (clearFilter)
      cookie.replaceValue("filter", "false");
    // The cookie is written to the response during this request, so the page rendered now and
    // later visits see the same query.
    cookie.toResponse(ActionContext.getResponse(), ActionContext.getRequest());
  }

  /**
   * The structure is chosen in this order: valid query parameters, then the user's most recent
   * structure, then the user's default. If none of these applies, the user is redirected
   * to the manage page.
   */
  private long getStructureId(StructureBoardOpenParams queryParams) throws ResultException {
    if (queryParams.isValid())
      return queryParams.getStructure();
    Long recentStructure = myRecentsManager.getMostRecentAccessibleStructureId(myHelper.getUser());
    if (recentStructure != null)
      return recentStructure;
    long defaultStructure = getDefaultStructureIdForCurrentUser();
    if (defaultStructure > 0)
      return defaultStructure;
    // The redirect is thrown rather than returned, so it stops updateAction and action() before
    // SUCCESS is returned.
    throw new ResultException(forceRedirect("ManageStructure.jspa"));
  }

  private long getDefaultStructureIdForCurrentUser() {
    // A configured default structure is used only if the current user can view it.
    long defaultStructure = getConfiguration().getDefaultStructureId(null);
    if (myStructureManager.isAccessible(defaultStructure, PermissionLevel.VIEW))
      return defaultStructure;
    // When the configured default is not accessible, a single viewable structure reported by the
    // manager is used instead.
    Long singleStructure = myStructureManager.getSingleViewableStructureId();
    if (singleStructure != null)
      return singleStructure;
    // Returning 0 means "no default", because getStructureId accepts only values above zero.
    return 0;
  }

  public Long getSelectedIssue() {
    return mySelectedIssue;
  }

  @Override
  public List<SimpleLink> getIssueOperations() {
    return Util.getIssueOperations(getLoggedInUser(), getHttpRequest());
  }

  /**
   * Unlike the other getters this has no null check, so it relies on action() having loaded the
   * structure.
   */
  public long getStructureId() {
    return myStructure.getId();
  }

  public Long getVersion() {
    return myVersion;
  }

  public Structure getStructure() {
    return myStructure;
  }

  public String getStructureName() {
    // If no structure was loaded, the page shows a localized "unnamed" label instead.
    return myStructure == null ? getText("s.action.unnamed-structure") : myStructure.getName();
  }

  public String getStructureDescription() {
    return myStructure == null ? "" : myStructure.getDescription();
  }

  public boolean isFavorite() {
    return myStructure != null && myFavoriteManager.isFavorite(myStructure.getId(), myHelper.getUser());
  }

  public boolean isFavoriteShown() {
    // The favorite control is hidden for anonymous users, when no structure is loaded, and when
    // the manager reports a single viewable structure id.
    return myHelper.isAuthenticated() && myStructure != null && myStructureManager.getSingleViewableStructureId() == null;
  }

  public boolean isArchived() {
    return myStructure != null && myStructure.isArchived();
  }

  public Long getView() {
    return myView;
  }

  public void setView(Long view) {
    // An id that is not accessible with VIEW permission is ignored, and the previous value is
    // kept.
    if (myViewManager.isAccessible(view, PermissionLevel.VIEW))
      myView = view;
  }

  @HtmlSafe
  public String getPerspectiveSpec() {
    if (myPerspective == null)
      return "";
    return htmlEncode(myPerspective.getSpec());
  }

  public long getPerspectiveId() {
    if (myPerspective == null)
      return 0;
    return myPerspective.getId();
  }

  public boolean isPerspectiveCreationAllowed() {
    return myPerspectiveManager.canCreatePerspective(getLoggedInUser());
  }

  @NotNull
  public String getIssueLinkAction() {
    // The link action comes from a per-user board option, so different users can get different
    // behaviour when they open an issue link.
    return BoardIssueLinkActionOption.getOptionForUser(getLoggedInUser(), myHelper).getAction();
  }
}
