package com.almworks.jira.structure.services;

import com.atlassian.jira.exception.DataAccessException;

/**
 * Allows to perform operations with structure backend.
 */
public interface StructureBackendManager {
  <T> T execute(StructureBackendOperation<T> operation) throws DataAccessException;

  /**
   * Allows to test whether the backend is in the proper state.
   */
  void validateLifecycle();
}
