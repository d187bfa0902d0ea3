package com.almworks.jira.structure.api.error;

/**
 * Broad kinds of errors, so that callers can react to a group of errors at once.
 */
public enum StructureErrorCategory {
  GENERIC_ERROR,
  INVALID_INPUT,
  NOT_FOUND,
  NO_PERMISSION,
  INVALID_OPERATION,
  MODULE_ERROR
}
