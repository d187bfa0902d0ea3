/*
 * Serves a REST endpoint that reports, and lets a logged-in user change, how the structure panel
 * behaves on an issue view, project tab or rapid board page. Both handlers first require at least
 * one usable context parameter. They then resolve the issue and project, choose a page kind, and
 * pass these to the injected configurator together with the parsed cookie and navigation hint. The
 * POST handler also collects any supplied settings into a bean and stores it for that user and
 * project before returning the recomputed configuration.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.Structure;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.settings.UISettingsBean;
import com.almworks.jira.structure.rest.data.RestStructure;
import com.almworks.jira.structure.rest.data.RestUIConfig;
import com.almworks.jira.structure.rest.data.RestUpdateUIConfigRequest;
import com.almworks.jira.structure.services.StructurePanelUIConfiguration;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.StructureUIConfigurator;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.ConglomerateCookie;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;

@Path ("/config/ui")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class UIConfigResource extends AbstractResource {
  // Computes the panel configuration from the page kind, user, project, issue, cookie, navigation
  // hint and preferred structure.
  private final StructureUIConfigurator myConfigurator;


  public UIConfigResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext, PermissionManager permissionManager,
    StructurePluginHelper helper, StructureManager structureManager, StructureLicenseManager licenseManager, StructureUIConfigurator configurator)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myConfigurator = configurator;
  }

  @GET
  public RestUIConfig getUIConfig(
    @CookieParam("structures-04") String structuresCookie,
    @CookieParam("structure.navigation.hint") String navigationHint,
    @QueryParam("forIssue") Long forIssue,
    @QueryParam("forProject") String forProject,
    @QueryParam("forRapidBoard") Long forBoard,
    @QueryParam("preferredStructure") Long preferredStructure
  ) throws ErrorResponseException {
    // Rejects the request when none of the three context values is usable, e.g. forIssue=0 with no
    // project key and no board id gives a bad request.
    checkContext(forIssue, forProject, forBoard);
    return getIssuePageConfig0(
      structuresCookie,
      forIssue, forProject, forBoard, navigationHint, preferredStructure);
  }

  @POST
  public RestUIConfig updateUIConfig(
    @CookieParam("structures-04") String structuresCookie,
    @CookieParam("structure.navigation.hint") String navigationHint,
    RestUpdateUIConfigRequest request
  ) throws ErrorResponseException {
    User user = myHelper.getUser();
    // The class allows anonymous access, so reading works without a user, but settings are stored
    // per user and cannot be saved anonymously.
    if (user == null) {
      throw new ErrorResponseException(AbstractResource.permissionViolation());
    }
    if (request == null) {
      throw new ErrorResponseException(badRequest("null request"));
    }
    checkContext(request.forIssue, request.forProject, request.forRapidBoard);

    // Validates the issue and project before anything is stored, so a bad issue or project key
    // fails without side effects; the project can be null when only a board is given.
    Project project = validateIssueOrProject(request.forIssue, request.forProject, request.forRapidBoard, user);
    UISettingsBean bean = new UISettingsBean();
    if (request.autoSwitch != null) {
      AutoSwitchStrategy strategy = AutoSwitchStrategy.fromStringCode(request.autoSwitch);
      // A null strategy means the string code was not recognised.
      if (strategy == null) {
        throw new ErrorResponseException(badRequest("unknown auto-switch mode"));
      }
      // The auto-switch setting is stored for ISSUE_VIEW only when forIssue is positive; project
      // and board-only requests both store it under PROJECT_TAB.
      StructurePage page = request.forIssue != null && request.forIssue > 0 ? StructurePage.ISSUE_VIEW : StructurePage.PROJECT_TAB;
      bean.setAutoSwitchStrategy(page, strategy);
    }
    if (request.autoCollapse != null) {
      bean.setAutoCollapseStructurePanel(request.autoCollapse);
    }
    if (request.keepStructure != null) {
      bean.setKeepStructureWhileNavigating(request.keepStructure);
    }
    // A request with autoSwitch, autoCollapse and keepStructure all null leaves stored settings
    // untouched and just returns the current configuration.
    if (bean.isAnythingSet()) {
      myHelper.getConfiguration().setUISettings(user, project, bean);
    }
    return getIssuePageConfig0(
      structuresCookie,
      request.forIssue, request.forProject, request.forRapidBoard, navigationHint, null);
  }

  private void checkContext(Long forIssue, String forProject, Long forBoard) throws ErrorResponseException {
    // Zero or negative ids and an empty project key count as absent.
    boolean hasIssue = forIssue != null && forIssue > 0;
    boolean hasProject = forProject != null && forProject.length() != 0;
    boolean hasRapid = forBoard != null && forBoard > 0;
    if (!hasIssue && !hasProject && !hasRapid)
      throw new ErrorResponseException(badRequest("missing forIssue or forProject or forRapidBoard"));
  }

  // Builds the response shared by GET and POST, filling page-specific fields only for the project
  // tab or when an issue was resolved.
  private RestUIConfig getIssuePageConfig0(String structuresCookie, Long forIssue, String forProject, Long forBoard, String navigationHint, Long preferredStructureId)
    throws ErrorResponseException
  {
    RestUIConfig r = new RestUIConfig();
    User user = myHelper.getUser();
    // The issue can still be null for a positive id when validateIssue skips an issue whose
    // project is not enabled and a board id is present.
    Issue issue = forIssue != null && forIssue > 0 ? validateIssue(forIssue, forBoard) : null;
    Project project = validateProject(forProject, issue, user);
    // Page choice tests only for null, not positivity, so forBoard=0 alongside forIssue=5 still
    // gives GREENHOPPER_TAB.
    StructurePage page = getPageForContext(forIssue, forProject, forBoard);
    ConglomerateCookie cookie = ConglomerateCookie.fromValue("structures-04", structuresCookie);
    StructurePanelUIConfiguration uiConfig = myConfigurator.getStructurePanelUIConfiguration(page, user, project, issue, cookie, navigationHint, preferredStructureId);
    Structure initialStructure = uiConfig.getInitialStructure();
    r.initialStructure = RestStructure.fromStructure(initialStructure, user);
    r.defaultStructure = RestStructure.fromStructure(uiConfig.getDefaultStructure(), user);
    r.autoSwitch = uiConfig.getAutoSwitchStrategy().getStringCode();
    // Mirrors the POST rule that saving settings needs a logged-in user.
    r.userConfigurable = user != null;
    // Set to TRUE or left null, never FALSE.
    r.singleStructure = uiConfig.isSingleStructure() ? Boolean.TRUE : null;
    if (page == StructurePage.PROJECT_TAB) {
      // 23 is the project administration permission
      r.projectAdmin = myPermissionManager.hasPermission(23, project, user);
    } else if (issue != null) {
      UISettings settings = uiConfig.getUISettings();
      // Settings the user never set default to true.
      r.autoCollapse = Util.nnv(settings.getAutoCollapseStructurePanel(), Boolean.TRUE);
      r.keepStructureWhenNavigating = Util.nnv(settings.getKeepStructureWhileNavigating(), Boolean.TRUE);
      // True when there is no initial structure or the issue is not in it.
      r.issueMissingFromInitialStructure = initialStructure == null || !myStructureManager.isIssueInStructure(issue.getId(), initialStructure.getId());
    }
    return r;
  }

  private StructurePage getPageForContext(Long forIssue, String forProject, Long forBoard) {
    // Board takes priority over project, and project over issue.
    if (forBoard != null)
      return StructurePage.GREENHOPPER_TAB;
    if (forProject != null)
      return StructurePage.PROJECT_TAB;
    if (forIssue != null)
      return StructurePage.ISSUE_VIEW;
    // Callers pass checkContext first, so one value is non-null; with assertions disabled this
    // falls back to STRUCTURE_BOARD.
    assert false : "?";
    return StructurePage.STRUCTURE_BOARD;
  }

  private Project validateIssueOrProject(Long forIssue, String forProject, Long forBoard, User user) throws ErrorResponseException {
    Issue issue = null;
    if (forIssue != null && forIssue > 0) {
      issue = validateIssue(forIssue, forBoard);
    }
    return validateProject(forProject, issue, user);
  }

  @Nullable
  private Project validateProject(String forProject, Issue issue, User user) throws ErrorResponseException {
    Project project;
    // An issue's own project wins over forProject, which is then ignored.
    if (issue != null) {
      project = issue.getProjectObject();
      return project;
    }
    if (forProject != null) {
      project = myHelper.getProjectManager().getProjectObjByKey(forProject);
      if (project == null) {
        // Both an unknown key and a missing browse permission yield the same NOT_FOUND message, so
        // the response does not reveal which applied.
        throw new ErrorResponseException(AbstractResource.error(Response.Status.NOT_FOUND, "cannot process settings for project " + forProject));
      }
      // 10 is the browse project permission
      if (!myHelper.getPermissionManager().hasPermission(10, project, user)) {
        throw new ErrorResponseException(AbstractResource.error(Response.Status.NOT_FOUND, "cannot process settings for project " + forProject));
      }
      return project;
    }
    return null;
  }

  @Nullable
  private Issue validateIssue(Long forIssue, Long forBoard) throws ErrorResponseException {
    if (forIssue == null)
      return null;
    Issue issue = myIssueManager.getIssueObject(forIssue);
    StructureError error = getIssueError(issue, false);
    // An issue in a project not enabled for structure is tolerated only when forBoard, passed
    // through Util.nnl, is nonzero; the caller then proceeds without an issue.
    if (error == StructureError.PROJECT_NOT_ENABLED_FOR_STRUCTURE && Util.nnl(forBoard) != 0)
      return null;
    if (error != null)
      throw new ErrorResponseException(AbstractResource.error(error, "cannot process settings for issue " + forIssue + ", code " + error));
    // An issue without a project is reported as a server error rather than a client error.
    if (issue.getProjectObject() == null) {
      throw new ErrorResponseException(AbstractResource.serverError("issue " + issue + " without a project"));
    }
    return issue;
  }
}
