/*
 * Suggests labels for the current user and a query, to anonymous callers as well. It uses
 * LabelManager's custom-field suggestions when a custom field id is given and its general
 * suggestions otherwise.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.Nullable;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/label-picker")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class LabelPickerResource extends AbstractStructurePluginResource {
  private final LabelManager myLabelManager;

  @Inject
  public LabelPickerResource(StructurePluginHelper helper, LabelManager labelManager) {
    super(helper);
    myLabelManager = labelManager;
  }

  @GET
  public Response findLabels(@QueryParam("query") @Nullable String query, @QueryParam("customFieldId") @Nullable Long customFieldId) {
    // The user comes from StructureAuth and may be null for anonymous calls. The second argument
    // is null in both overloads, and the query is passed on even when it is null.
    Set<String> suggestion = Optional.ofNullable(customFieldId)
      .map(cfId -> myLabelManager.getSuggestedLabels(StructureAuth.getUser(), null, cfId, query))
      .orElseGet(() -> myLabelManager.getSuggestedLabels(StructureAuth.getUser(), null, query));
    return ok(suggestion);
  }
}
