/*
 * Converts Jackson JSON parsing failures in request bodies into a BAD_REQUEST response. Its error
 * object holds a fixed error text plus the exception's message and localized message.
 */
package com.almworks.jira.structure.rest;

import com.almworks.jira.structure.rest.data.RestStructureError;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonProcessingException;

@Provider
public class StructureJsonProcessingExceptionMapper implements ExceptionMapper<JsonProcessingException> {
  public Response toResponse(JsonProcessingException e) {
    RestStructureError err = new RestStructureError();
    err.error = "Cannot parse request JSON";
    err.message = e.getMessage();
    err.localizedMessage = e.getLocalizedMessage();
    return AbstractResource.errorObject(err, Response.Status.BAD_REQUEST);
  }
}
