/*
 * JAX-RS provider that turns any Jackson JSON processing failure into a bad-request response
 * carrying the exception's message.
 */
package com.almworks.structure.gantt.external.rest

import com.fasterxml.jackson.core.JsonProcessingException

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import javax.ws.rs.ext.Provider

@Provider
class GanttJsonProcessingExceptionMapper : ExceptionMapper<JsonProcessingException> {

  /**
   * e.message is nullable and is passed on unchanged.
   */
  override fun toResponse(e: JsonProcessingException): Response = badRequestWithMessage(e.message)

}
