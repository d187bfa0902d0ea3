/*
 * Declares a single operation, clear, which reports failure through StructureException.
 */
package com.almworks.jira.structure.api.backup;

import com.almworks.jira.structure.api.StructureException;

public interface ClearOperation {

  public void clear() throws StructureException;
}
