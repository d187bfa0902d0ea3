package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.view.StructureView;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestMacroSettings;
import com.almworks.structure.commons.rest.SkipStructureAccessChecks;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The choices of the wiki's structure macro (read by the wiki over an application link): structures and views
 * the user may see, and the user's favourite saved filters. Anonymous callers get 401 (the wiki then asks the user
 * to authorize), users without access to the plug-in 403.
 */
@Path("/macro")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class MacroSettingsResource extends AbstractStructurePluginResource {
  private final StructureManager myStructureManager;
  private final StructureViewManager myViewManager;
  private final SearchRequestService mySearchRequestService;

  public MacroSettingsResource(StructurePluginHelper helper, StructureManager structureManager,
    StructureViewManager viewManager, SearchRequestService searchRequestService)
  {
    super(helper);
    myStructureManager = structureManager;
    myViewManager = viewManager;
    mySearchRequestService = searchRequestService;
  }

  @GET
  @Path("/settings")
  @SkipStructureAccessChecks // checks the user and the access itself, in that order
  public Response settings() {
    // The user is checked first: an anonymous caller gets 401 so the wiki can ask the user to
    // authorize, while checking access first would give 403 instead.
    ApplicationUser user = myHelper.getUser();
    if (user == null)
      return unauthorized();
    // Only then is plug-in access checked, which is why the shared access checks are skipped for
    // this method.
    if (!isStructureAvailableToUser())
      return permissionViolation();
    RestMacroSettings settings = new RestMacroSettings();
    // Only structures and views the user may at least view are listed; their ids become strings in
    // the entries.
    for (Structure structure : myStructureManager.getAllStructures(PermissionLevel.VIEW))
      settings.structures.add(RestMacroSettings.Entity.create(structure.getId(), structure.getName()));
    for (StructureView view : myViewManager.getViews(PermissionLevel.VIEW))
      settings.views.add(RestMacroSettings.Entity.create(view.getId(), view.getName()));
    // A null collection leaves savedfilters empty rather than failing the whole answer.
    Collection<SearchRequest> filters = mySearchRequestService.getFavouriteFilters(user);
    if (filters != null) {
      for (SearchRequest filter : filters)
        settings.savedfilters.add(RestMacroSettings.Entity.create(filter.getId(), filter.getName()));
    }
    return ok(settings);
  }
}
