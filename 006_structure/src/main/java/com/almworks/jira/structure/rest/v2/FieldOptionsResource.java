/*
 * Answers JSON requests for a field's selectable options and allows anonymous callers. The GET
 * handler searches one field's options by optional query text and limit, while the POST handler
 * resolves an explicit list of values for a field. Both reply with a bad request when the field id
 * is blank, and otherwise pass their inputs to the injected FieldOptionsManager and wrap its
 * result in a RestFieldOptionsResponse.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldOptionsManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsRequest;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsResponse;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

@Path("/field-options")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class FieldOptionsResource extends AbstractStructurePluginResource {
  private final FieldOptionsManager myFieldOptionsManager;

  public FieldOptionsResource(StructurePluginHelper pluginHelper, FieldOptionsManager fieldOptionsManager) {
    super(pluginHelper);
    myFieldOptionsManager = fieldOptionsManager;
  }

  // Returns options of one field filtered by the query text and capped by the limit; for example,
  // limit=0 or limit=-5 reaches the manager as null.
  @GET
  public Response getOptions(@QueryParam("fieldId") String fieldId, @QueryParam("query") @Nullable String query, @QueryParam("limit") @Nullable Integer limit) throws ErrorResponseException {
    if (StringUtils.isBlank(fieldId)) {
      return badRequest("fieldId should not be blank");
    }
    // a missing or non-positive limit means no limit
    limit = StructureUtil.nni(limit) <= 0 ? null : limit;
    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(fieldId, StructureUtil.nn(query), limit))).build();
  }

  // Unlike GET, this also answers a bad request when fieldValues is missing or empty, because
  // there would be nothing to resolve.
  @POST
  public Response getOptions(RestFieldOptionsRequest request) throws ErrorResponseException {
    if (StringUtils.isBlank(request.fieldId) || request.fieldValues == null || request.fieldValues.isEmpty()) {
      return badRequest("fieldId or fieldValues should not be blank");
    }
    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(request.fieldId, request.fieldValues))).build();
  }

}
