/*
 * Serves the REST endpoints under /config/ui that read and update one user's settings for the
 * structure panel on an issue view, a project tab or an agile board. Both the GET and the POST
 * endpoints first call checkContext, which demands at least one usable context parameter. Both
 * then build their response through getIssuePageConfig0, which resolves the issue and the project,
 * picks the page kind and asks the UI configurator for the panel configuration. The POST endpoint
 * also requires a logged-in user. It copies only the fields present in the request into a
 * UISettingsBean and stores that bean for the user and project only when something was set.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.settings.AutoSwitchStrategy;
import com.almworks.jira.structure.api.settings.StructurePage;
import com.almworks.jira.structure.api.settings.UISettings;
import com.almworks.jira.structure.api.settings.UISettingsBean;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.rest.v1.data.RestUIConfig;
import com.almworks.jira.structure.rest.v1.data.RestUpdateUIConfigRequest;
import com.almworks.jira.structure.settings.StructurePanelUIConfiguration;
import com.almworks.jira.structure.settings.StructureUIConfigurator;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.almworks.structure.commons.rest.data.RestStructure;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.util.StructureUtil.nnl;
import static com.almworks.jira.structure.api.util.StructureUtil.nnv;
import static com.atlassian.jira.permission.ProjectPermissions.ADMINISTER_PROJECTS;
import static com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS;
import static java.lang.Boolean.TRUE;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

@Path("/config/ui")
@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
@AnonymousAllowed
public class UIConfigResource extends AbstractStructurePluginResource {
  private final IssueManager myIssueManager;
  private final PermissionManager myPermissionManager;
  private final StructureManager myStructureManager;
  private final StructureUIConfigurator myConfigurator;

  public UIConfigResource(IssueManager issueManager, PermissionManager permissionManager, StructurePluginHelper helper,
                          StructureManager structureManager, StructureUIConfigurator configurator) {
    super(helper);
    myIssueManager = issueManager;
    myPermissionManager = permissionManager;
    myStructureManager = structureManager;
    myConfigurator = configurator;
  }

  // The navigation-hint cookie and the preferred structure id are passed straight to the
  // configurator, which uses them to choose the initial structure.
  @GET
  public RestUIConfig getUIConfig(@CookieParam("structure3.navigation.hint") String navigationHint,
                                  @QueryParam("forIssue") Long forIssue, @QueryParam("forProject") String forProject,
                                  @QueryParam("forAgileBoard") Long forBoard,
                                  @QueryParam("preferredStructure") Long preferredStructure) throws ErrorResponseException {
    checkContext(forIssue, forProject, forBoard);

    return getIssuePageConfig0(forIssue, forProject, forBoard, navigationHint, preferredStructure);
  }

  @POST
  public RestUIConfig updateUIConfig(@CookieParam("structure3.navigation.hint") String navigationHint,
                                     RestUpdateUIConfigRequest request) throws ErrorResponseException {
    // The class allows anonymous access, but saving settings needs a user, so anonymous callers
    // are rejected before the request body is examined.
    ApplicationUser user = StructureAuth.getUser();
    if (user == null) throw new ErrorResponseException(permissionViolation());
    if (request == null) throw new ErrorResponseException(badRequest("null request"));

    checkContext(request.forIssue, request.forProject, request.forAgileBoard);
    // Throws if the issue or project is missing or cannot be browsed; the result is null when only
    // a board id is given.
    Project project = validateIssueOrProject(request.forIssue, request.forProject, request.forAgileBoard, user);
    UISettingsBean bean = new UISettingsBean();

    if (request.autoSwitch != null) {
      AutoSwitchStrategy strategy = AutoSwitchStrategy.fromStringCode(request.autoSwitch);
      if (strategy == null) throw new ErrorResponseException(badRequest("unknown auto-switch mode"));
      // The auto-switch strategy is stored per page, and anything without a positive issue id
      // counts as PROJECT_TAB, board-only requests included. For example, forIssue=0 with
      // forProject="ABC" stores the strategy for PROJECT_TAB.
      StructurePage page = request.forIssue != null && request.forIssue > 0 ? StructurePage.ISSUE_VIEW : StructurePage.PROJECT_TAB;
      bean.setAutoSwitchStrategy(page, strategy);
    }
    if (request.autoCollapse != null) bean.setAutoCollapseStructurePanel(request.autoCollapse);
    if (request.keepStructureWhenNavigating != null) bean.setKeepStructureWhileNavigating(request.keepStructureWhenNavigating);
    // A request that carries none of the three recognised fields writes nothing.
    if (bean.isAnythingSet())
      myHelper.getConfiguration().setUISettings(user, project, bean);

    // Rebuilds the configuration without a preferred structure, so the response reflects the
    // settings just stored.
    return getIssuePageConfig0(request.forIssue, request.forProject, request.forAgileBoard, navigationHint, null);
  }


  // Issue and board ids count only when positive, and a project key only when non-empty. For
  // example, forIssue=-1, forProject="" and no board id gives a 400 response.
  private void checkContext(Long forIssue, String forProject, Long forBoard) throws ErrorResponseException {
    boolean hasIssue = forIssue != null && forIssue > 0;
    boolean hasProject = forProject != null && forProject.length() != 0;
    boolean hasRapid = forBoard != null && forBoard > 0;
    if(!hasIssue && !hasProject && !hasRapid)
      throw new ErrorResponseException(badRequest("missing forIssue or forProject or forAgileBoard"));
  }

  private RestUIConfig getIssuePageConfig0(Long forIssue, String forProject, Long forBoard, String navigationHint, Long preferredStructureId) throws ErrorResponseException {
    RestUIConfig r = new RestUIConfig();
    ApplicationUser user = StructureAuth.getUser();
    Issue issue = validateIssue(forIssue, forBoard);
    Project project = validateProject(forProject, issue, user);
    // The page kind depends on which parameters are non-null, not on whether they are positive, so
    // forBoard=0 still selects GREENHOPPER_TAB.
    StructurePage page = getPageForContext(forIssue, forProject, forBoard);
    StructurePanelUIConfiguration uiConfig =
      myConfigurator.getStructurePanelUIConfiguration(page, project, issue, navigationHint, preferredStructureId);
    Structure initialStructure = uiConfig.getInitialStructure();
    r.initialStructure = RestStructure.fromStructure(initialStructure);
    r.defaultStructure = RestStructure.fromStructure(uiConfig.getDefaultStructure());
    r.autoSwitch = uiConfig.getAutoSwitchStrategy().getStringCode();
    // Any logged-in user may change these settings; anonymous viewers get false.
    r.userConfigurable = user != null;
    // Set to TRUE or left null, never to false.
    r.singleStructure = uiConfig.isSingleStructure() ? Boolean.TRUE : null;
    // Only the project tab reports admin rights; the other pages report the panel flags, and only
    // when an issue was resolved.
    if (page == StructurePage.PROJECT_TAB) {
      r.projectAdmin = project != null && myPermissionManager.hasPermission(ADMINISTER_PROJECTS, project, user);
    } else if (issue != null) {
      UISettings settings = uiConfig.getUISettings();
      // Settings the user never stored default to true.
      r.autoCollapse = nnv(settings.getAutoCollapseStructurePanel(), TRUE);
      r.keepStructureWhenNavigating = nnv(settings.getKeepStructureWhileNavigating(), TRUE);
      // True when there is no initial structure at all; otherwise membership is checked without
      // applying access rules.
      r.issueMissingFromInitialStructure = initialStructure == null || !myStructureManager.isIssueInStructureNoAccessCheck(issue.getId(), initialStructure.getId());
    }
    return r;
  }

  // Precedence is board, then project, then issue. For example, forBoard=5 together with
  // forIssue=10 yields GREENHOPPER_TAB.
  private StructurePage getPageForContext(Long forIssue, String forProject, Long forBoard) {
    if (forBoard != null)
      return StructurePage.GREENHOPPER_TAB;
    if (forProject != null)
      return StructurePage.PROJECT_TAB;
    if (forIssue != null)
      return StructurePage.ISSUE_VIEW;

    // Not reached after checkContext, because at least one parameter is then non-null; with
    // assertions off it falls back to STRUCTURE_BOARD.
    assert false : "?";
    return StructurePage.STRUCTURE_BOARD;
  }

  // Only a positive issue id is validated, and a resolved issue's project takes precedence over
  // forProject.
  private Project validateIssueOrProject(Long forIssue, String forProject, Long forBoard, ApplicationUser user) throws ErrorResponseException {
    Issue issue = null;
    if(forIssue != null && forIssue > 0)
      issue = validateIssue(forIssue, forBoard);
    return validateProject(forProject, issue, user);
  }

  @Nullable
  private Project validateProject(String forProject, Issue issue, ApplicationUser user) throws ErrorResponseException {
    Project project;
    if(issue != null)
      project = issue.getProjectObject();
    else if(forProject != null) {
      project = myHelper.getProjectManager().getProjectObjByKey(forProject);
      // missing and inaccessible projects are both reported as not found
      if (project == null || !myHelper.getPermissionManager().hasPermission(BROWSE_PROJECTS, project, user))
        throw new ErrorResponseException(error(NOT_FOUND, "cannot process settings for the project"));
    } else {
      return null;
    }
    return project;
  }

  @Nullable
  private Issue validateIssue(Long forIssue, Long forBoard) throws ErrorResponseException {
    // A null, zero or negative issue id means no issue context, not an error.
    if (forIssue == null || forIssue <= 0)
      return null;

    Issue issue = myIssueManager.getIssueObject(forIssue);
    StructureError error = getIssueError(issue, false);
    // nnl treats a null board id as 0, so the tolerance applies only when a non-zero board id came
    // with the request.
    if (StructureErrors.PROJECT_NOT_ENABLED_FOR_STRUCTURE.equals(error) && nnl(forBoard) != 0)
      return null; // on an agile board, an issue from a project not enabled for Structure is tolerated
    else if (error != null)
      throw new ErrorResponseException(error(error, "cannot process settings for issue " + forIssue + ", code " + error));

    // A project-less issue is reported as a server error rather than a client error.
    if (issue.getProjectObject() == null)
      throw new ErrorResponseException(serverError("issue " + issue + " without a project"));

    return issue;
  }


}
