package com.almworks.jira.structure.api.backup;

import org.jetbrains.annotations.NotNull;

/**
 * Collects problems met while restoring, shown to the administrator afterwards.
 */
public interface ErrorsReporter {
  /**
   * Reporting adds to what the administrator is shown and does not stop the restore.
   */
  void reportProblem(@NotNull String message);
}
