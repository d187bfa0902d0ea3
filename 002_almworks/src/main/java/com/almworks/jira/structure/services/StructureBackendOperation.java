/*
 * Work run by StructureBackendManager.execute against the backend, yielding T.
 */
package com.almworks.jira.structure.services;

import com.atlassian.jira.exception.DataAccessException;

public interface StructureBackendOperation<T> {
  T operation(StructureBackend backend) throws DataAccessException;
}
