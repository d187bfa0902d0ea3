/*
 * Exposes REST endpoints under /perspective for saving a perspective spec, emailing a stored
 * perspective to users, and reading a spec back by id. Each handler checks its input first and
 * returns an error response from the base class helpers before it touches any service. share saves
 * through PerspectiveManager and echoes the saved bean. sendEmail resolves every recipient key to
 * a user before PerspectiveMailSender is called. retrieve counts the access in
 * StructureStatisticsManager and maps the optional bean to a JSON response.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.perspective.PerspectiveBean;
import com.almworks.jira.structure.perspective.PerspectiveMailSender;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.rest.v1.data.RestPerspective;
import com.almworks.jira.structure.rest.v1.data.RestPerspectiveEmailRequest;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.MailSender;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Path("/perspective")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class PerspectiveResource extends AbstractStructurePluginResource {
  // Turns a found bean into a 200 response that carries only its spec as JSON. It always returns
  // some, so flatMap acts as a plain map here and the empty case comes only from the lookup.
  private static final Function<PerspectiveBean, Option<Response>> SPEC_RESPONSE =
    new Function<PerspectiveBean, Option<Response>>() {
      @Override public Option<Response> apply(PerspectiveBean bean) {
        return Option.some(ok(StructureUtil.toJson(bean.getSpec())));
      }
    };

  private final PerspectiveManager myPerspectiveManager;
  private final PerspectiveMailSender myPerspectiveMailSender;
  private final StructureStatisticsManager myStatisticsManager;

  public PerspectiveResource(StructurePluginHelper helper, PerspectiveManager perspectiveManager,
    PerspectiveMailSender perspectiveMailSender, StructureStatisticsManager statisticsManager)
  {
    super(helper);
    myPerspectiveManager = perspectiveManager;
    myPerspectiveMailSender = perspectiveMailSender;
    myStatisticsManager = statisticsManager;
  }

  @POST
  @Path("/share")
  public Response share(RestPerspective rp) throws Exception {
    if (rp == null)
      return badRequest("no perspective");
    // A shared perspective must be new, so any id sent by the client is rejected rather than
    // ignored.
    if (rp.id != null)
      return badRequest("received perspective shouldn't have an ID");
    if (StringUtils.isEmpty(rp.spec))
      return badRequest("cannot create perspective with empty spec");
    PerspectiveBean bean = myPerspectiveManager.savePerspective(rp.spec);
    // The request object is replaced by one built from the saved bean, so the reply carries what
    // was actually stored.
    rp = RestPerspective.fromBean(bean);
    return ok(StructureUtil.toJson(rp));
  }

  @POST
  @Path("/shareByEmail")
  public Response sendEmail(RestPerspectiveEmailRequest rp) throws StructureException {
    if (rp.perspectiveId == null) {
      return badRequest("no perspective id");
    }

    if (rp.recipientKeys == null || rp.recipientKeys.isEmpty()) {
      return badRequest("no recipients");
    }

    if (!MailSender.isOutgoingMailAvailable()) {
      return badRequest(myHelper.getI18n().getText("s.p.dialog.email.not-configured"));
    }

    // All keys are resolved before anything is counted or sent, so one unknown key fails the whole
    // request with 400 and no mail goes out.
    List<ApplicationUser> recipients = new ArrayList<>();
    for (final String key : rp.recipientKeys) {
      final ApplicationUser user = StructureUtil.getUserByKey(key);
      if (user == null) {
        return badRequest("user with key '" + key + "' is not found");
      }
      recipients.add(user);
    }

    // The share counter is bumped before sending, so it still counts if sendEmail then throws.
    myStatisticsManager.addTotalCountAsync("perspectiveShareCount");
    myPerspectiveMailSender.sendEmail(rp.perspectiveId, recipients, rp.message);
    return noContent();
  }


  @GET
  @Path("/{id}")
  @AnonymousAllowed
  public Response retrieve(@PathParam("id") final long perspectiveId) throws Exception {
    // Ids below 1 are rejected before the permission check, e.g. 0 gives 400 "Incorrect
    // perspective id 0" even for a user without access.
    if (perspectiveId < 1) {
      return badRequest("Incorrect perspective id " + perspectiveId);
    }

    if (!isStructureAvailableToUser()) {
      return permissionViolation();
    }

    // Both counters are recorded before the lookup, so requests for ids that do not exist are
    // counted too.
    myStatisticsManager.addTotalCountAsync("perspectiveAccessCount");
    myStatisticsManager.addUniqueUserCountAsync("activeUser");
    return myPerspectiveManager.getPerspective(perspectiveId)
      .flatMap(SPEC_RESPONSE)
      .getOrElse(notFound(perspectiveId));
  }

  // Defers building the 404 response, so getOrElse creates it only when the lookup is empty. For
  // example, id 42 gives "Perspective with id 42 does not exist".
  @NotNull
  private Supplier<Response> notFound(final long perspectiveId) {
    return new Supplier<Response>() {
      @Override
      public Response get() {
        return error(Response.Status.NOT_FOUND, String.format("Perspective with id %d does not exist", perspectiveId));
      }
    };
  }
}
