/*
 * Registered as a JAX-RS provider, it turns a Jackson JsonProcessingException into a 400 response
 * carrying a structured error object.
 */
package com.almworks.jira.structure.rest.v1;

import com.almworks.structure.commons.rest.RestStructureError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonProcessingException;

@Provider
public class StructureJsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {
  @Override
  public Response toResponse(JsonProcessingException e) {
    RestStructureError err = new RestStructureError();
    // A fixed summary goes in error, and the parser's own text goes in message and
    // localizedMessage.
    err.error = "Cannot parse request JSON";
    err.message = e.getMessage();
    err.localizedMessage = e.getLocalizedMessage();
    return AbstractStructurePluginResource.errorObject(err, Response.Status.BAD_REQUEST);
  }
}
