/*
 * Interface through which work reports its current activity and a progress count, checks for
 * cancellation, and obtains delegate sinks.
 */
package com.almworks.jira.structure.api.process;

public interface ProgressSink {
  void setActivity(String activity, Object... args);

  void initialize(int totalToComplete);

  void increment(int delta);

  default void increment() {
    increment(1);
  }

  void setDone(int done);

  void complete();

  boolean isCancelled();

  ProgressSink delegate(int maxProgress);
}
