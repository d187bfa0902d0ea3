/*
 * Serves a JSON REST endpoint that lists the priorities available to one project. A GET with a
 * project id looks the project up through the project service, then finds the project's priority
 * scheme and its default field config. It resolves the configured option ids into priorities and
 * wraps each as a REST bean built with JIRA's base URLs. Lookup failures become error responses.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestPriority;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager;
import com.atlassian.jira.issue.fields.rest.json.beans.JiraBaseUrls;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/priority-picker")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class PriorityPickerResource extends AbstractStructurePluginResource {
    private final PrioritySchemeManager myPrioritySchemeManager;
    private final ProjectService myProjectService;
    private final JiraBaseUrls myJiraBaseUrls;

    public PriorityPickerResource(StructurePluginHelper helper, PrioritySchemeManager prioritySchemeManager, ProjectService projectService, JiraBaseUrls jiraBaseUrls) {
        super(helper);
        myPrioritySchemeManager = prioritySchemeManager;
        myProjectService = projectService;
        myJiraBaseUrls = jiraBaseUrls;
    }

    @GET
    @Path("/{projectId}")
    public Response getProjectPriorities(@PathParam("projectId") long projectId) {
        ProjectService.GetProjectResult projectResult = myProjectService.getProjectById(projectId);
        if (!projectResult.isValid()) {
            // A failed lookup may carry several reasons; the most severe one picks the HTTP
            // status, and all error messages are copied into the response body.
            ErrorCollection.Reason worstReason = ErrorCollection.Reason.getWorstReason(projectResult.getErrorCollection().getReasons());
            Response.Status status = Response.Status.fromStatusCode(worstReason.getHttpStatusCode());
            List<String> messages = new ArrayList<>(projectResult.getErrorCollection().getErrorMessages());
            return errorObject(messages, status);
        }
        // A valid result is expected to hold a project; requireNonNull turns a missing one into an
        // exception instead of a later null dereference.
        Project project = Objects.requireNonNull(projectResult.getProject());
        FieldConfigScheme priorityScheme = myPrioritySchemeManager.getScheme(project);
        // The scheme and its default config may each be absent; either case ends the request with
        // 404 and a fixed message before any priority is read.
        if (priorityScheme == null) {
            return error(Response.Status.NOT_FOUND, "No priority scheme found");
        }
        FieldConfig config = myPrioritySchemeManager.getFieldConfigForDefaultMapping(priorityScheme);
        if (config == null) {
            return error(Response.Status.NOT_FOUND, "No field config found");
        }
        // The config's option ids are resolved to priorities, and the collected list keeps the
        // order in which the manager returns them.
        List<RestPriority> priorities = myPrioritySchemeManager.getPrioritiesFromIds(myPrioritySchemeManager.getOptions(config))
                .stream()
                .map(p -> new RestPriority(p, myJiraBaseUrls))
                .collect(Collectors.toList());
        return Response.ok(priorities).build();
    }
}
