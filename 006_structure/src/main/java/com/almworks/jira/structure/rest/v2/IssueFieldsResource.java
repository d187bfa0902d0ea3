/*
 * Exposes, to anonymous callers as well, the issue fields that FieldOptionsManager supports and
 * the option values of a chosen field. GET lists fields by id and display name. The two options
 * endpoints either search a field's values by query and limit or look up the values given in a
 * POST body.
 */
package com.almworks.jira.structure.rest.v2;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.extension.field.FieldOptionsManager;
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsRequest;
import com.almworks.jira.structure.rest.v2.data.RestFieldOptionsResponse;
import com.almworks.jira.structure.rest.v2.data.RestSupportedIssueField;
import com.almworks.structure.commons.rest.ErrorResponseException;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/issue-field")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class IssueFieldsResource extends AbstractStructurePluginResource {
  private final FieldOptionsManager myFieldOptionsManager;

  @Inject
  public IssueFieldsResource(StructurePluginHelper helper, FieldOptionsManager fieldOptionsManager) {
    super(helper);
    myFieldOptionsManager = fieldOptionsManager;
  }

  @GET
  public Response getSupportFields() {
    List<Field> supportedFields = myFieldOptionsManager.getSupportedFields();
    // Sorts the list returned by the manager in place, by the natural order of Field.
    Collections.sort(supportedFields);
    List<RestSupportedIssueField> restFields = supportedFields.stream().map(this::createRestSupportedIssueField).collect(Collectors.toList());
    return Response.ok(restFields).build();
  }

  private RestSupportedIssueField createRestSupportedIssueField(Field field) {
    I18nHelper i18n = myHelper.getI18n();
    // The name key is translated when the current I18n bundle defines it; otherwise the field's
    // plain name is used.
    return new RestSupportedIssueField(field.getId(), i18n.isKeyDefined(field.getNameKey()) ? i18n.getText(field.getNameKey()) : field.getName());
  }

  @GET
  @Path("/options")
  public Response getOptions(@QueryParam("fieldId") String fieldId,
                             @QueryParam("query") @Nullable String query,
                             @QueryParam("limit") @Nullable Integer limit) throws ErrorResponseException {
    // A blank or missing fieldId is answered with 400 rather than an empty list.
    if (StringUtils.isBlank(fieldId)) {
      return badRequest("fieldId should not be blank");
    }
    // Zero or negative limits become null before the call, e.g. limit=0 or limit=-5 is passed on
    // as null, while limit=20 is kept.
    limit = StructureUtil.nni(limit) <= 0 ? null : limit;
    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(fieldId, StructureUtil.nn(query), limit)))
      .build();
  }

  @POST
  @Path("/options")
  public Response getOptions(RestFieldOptionsRequest request) throws ErrorResponseException {
    // Both a field id and at least one value are required; otherwise the reply is 400.
    if (StringUtils.isBlank(request.fieldId) || request.fieldValues == null || request.fieldValues.isEmpty()) {
      return badRequest("fieldId or fieldValues should not be blank");
    }
    return Response.ok(new RestFieldOptionsResponse(myFieldOptionsManager.getFieldValues(request.fieldId, request.fieldValues)))
      .build();
  }
}
