/*
 * Handle for a running generation: cancellable, with an adjustable time limit.
 */
package com.almworks.jira.structure.forest.gfs;

public interface Generation {
  boolean cancel(boolean mayInterruptIfRunning);

  long getGenerationTimeLimit();

  void setGenerationTimeLimit(long value);
}
