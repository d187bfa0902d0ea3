/*
 * Serves GET /issues-picker/{projectId}, open to anonymous callers, which lists the issue types
 * available in a project other than sub-task types. The project is looked up through
 * ProjectService. An invalid lookup result is turned into an error response by the inherited
 * fromInvalidGetProjectResult. A valid one is mapped to RestIssueType beans and returned as JSON.
 */
package com.almworks.jira.structure.rest.v2.data;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.data.RestIssueType;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/issues-picker")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class IssuePickerResource extends AbstractStructurePluginResource {

  private final IssueTypeSchemeManager myIssueTypeSchemeManager;
  private final ProjectService myProjectService;

  public IssuePickerResource(
    StructurePluginHelper helper,
    IssueTypeSchemeManager issueTypeSchemeManager,
    ProjectService projectService
  ) {
    super(helper);
    myIssueTypeSchemeManager = issueTypeSchemeManager;
    myProjectService = projectService;
  }

  @GET
  @Path("/{projectId}")
  @AnonymousAllowed
  public Response getProjectIssueTypes(@PathParam("projectId") Long projectId) {
    ProjectService.GetProjectResult projectResult = myProjectService.getProjectById(projectId);
    // The validity check must come first, because the project is read from the result only after
    // it passes.
    if (!projectResult.isValid()) {
      return fromInvalidGetProjectResult(projectResult);
    }

    Project project = projectResult.getProject();
    // Sub-task types are excluded by the scheme manager call itself. Each remaining type maps to
    // exactly one RestIssueType, in the order the manager returns them.
    List<RestIssueType> restIssueTypes = myIssueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project).stream()
      .map(RestIssueType::new)
      .collect(Collectors.toList());

    return Response.ok(restIssueTypes).build();
  }
}
