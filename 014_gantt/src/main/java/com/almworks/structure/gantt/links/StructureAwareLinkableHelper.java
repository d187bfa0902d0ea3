package com.almworks.structure.gantt.links;

import com.almworks.structure.gantt.services.Result;

/**
 * Helper interface to receive result of dependency check.
 */
@FunctionalInterface
public interface StructureAwareLinkableHelper {
  /**
   * Returns the outcome of checking a dependency from the source row to the target row.
   */
  Result<Void> checkDependency(long sourceRow, long targetRow);
}
