package com.almworks.jira.structure.structure2x;

import com.atlassian.jira.exception.DataAccessException;

/**
 * Executes operations against the Structure backend.
 */
@Deprecated
public interface StructureBackendManager {
  <T> T execute(StructureBackendOperation<T> operation) throws DataAccessException;
}
