/*
 * Turns a Jackson parse or mapping failure on a request into a 400 Bad Request whose structured
 * error carries a fixed summary plus the exception's message and localized message.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.structure.commons.rest.RestStructureError;
import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class StructureJsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {
  @Override
  public Response toResponse(JsonProcessingException e) {
    RestStructureError err = new RestStructureError();
    err.error = "Cannot parse request JSON";
    err.message = e.getMessage();
    err.localizedMessage = e.getLocalizedMessage();
    return AbstractStructurePluginResource.errorObject(err, Response.Status.BAD_REQUEST);
  }
}
