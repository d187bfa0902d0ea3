/*
 * Exposes a POST endpoint that saves a perspective sent by the client under the logged-in user. It
 * returns the saved perspective as JSON, converted back from the stored bean.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.rest.data.RestPerspective;
import com.almworks.jira.structure.services.PerspectiveBean;
import com.almworks.jira.structure.services.PerspectiveManager;
import com.almworks.jira.structure.services.StructurePluginHelper;
import com.almworks.jira.structure.services.license.StructureLicenseManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/perspective")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class PerspectiveResource extends AbstractResource {
  private final PerspectiveManager myPerspectiveManager;

  public PerspectiveResource(IssueManager issueManager, JiraAuthenticationContext authenticationContext,
    PermissionManager permissionManager, StructurePluginHelper helper, StructureManager structureManager,
    StructureLicenseManager licenseManager, PerspectiveManager perspectiveManager)
  {
    super(issueManager, authenticationContext, permissionManager, helper, structureManager, licenseManager);
    myPerspectiveManager = perspectiveManager;
  }

  @POST
  @Path("/share")
  public Response share(RestPerspective rp) throws Exception {
    if (rp == null)
      return badRequest("no perspective");

    // An incoming ID is refused with 400; only the structureId and spec of the request are passed
    // on to the save.
    if (rp.id != null)
      return badRequest("received perspective shouldn't have an ID");

    final PerspectiveBean bean = myPerspectiveManager.savePerspective(myAuthenticationContext.getLoggedInUser(), rp.structureId, rp.spec);
    // The request object is replaced by one built from the saved bean, so the reply shows what was
    // stored rather than what was sent.
    rp = RestPerspective.fromBean(bean);
    return ok(Util.toJson(rp));
  }
}
