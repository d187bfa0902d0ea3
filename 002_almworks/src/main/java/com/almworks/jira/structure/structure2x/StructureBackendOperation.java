package com.almworks.jira.structure.structure2x;

import com.atlassian.jira.exception.DataAccessException;

/** Work done with one connection to the 2.x database. */
public interface StructureBackendOperation<T> {
  /**
   * A DataAccessException thrown here reaches whoever runs the operation.
   */
  T operation(StructureBackend backend) throws DataAccessException;
}
