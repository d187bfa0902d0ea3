/*
 * Turns field validation errors into bad-request exceptions, nesting each field under a "params"
 * section unless isSectionField says otherwise for that field.
 */
package com.almworks.structure.gantt.rest;

import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.ErrorResponseException;

import java.util.Collections;

import org.jetbrains.annotations.NotNull;

interface GanttValidationSupport extends RestResourceValidationSupport {
  @Override
  default ErrorResponseException fieldError(String field, String error) {
    return isSectionField(field)
        ? fieldInSectionError("params", field, error)
        : fieldWithoutSectionError(field, error);
  }

  /**
   * By default every field goes into the section, and implementors override this to send chosen
   * fields at top level.
   */
  default boolean isSectionField(@NotNull String field) {
    return true;
  }

  /**
   * The entity is a map of section to a map of field to error, e.g. {"params": {"name":
   * "required"}}. The flat variant below is just {field: error}.
   */
  static ErrorResponseException fieldInSectionError(String section, String field, String error) {
    return new ErrorResponseException(AbstractResource.badRequestWithEntity(Collections.singletonMap(section, Collections.singletonMap(field, error))));
  }

  static ErrorResponseException fieldWithoutSectionError(String field, String error) {
    return new ErrorResponseException(AbstractResource.badRequestWithEntity(Collections.singletonMap(field, error)));
  }
}
